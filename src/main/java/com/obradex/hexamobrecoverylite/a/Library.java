/*
 * Serializable pair of a name and a list of PlaylistVideo entries, so it can travel inside a
 * Bundle.
 */
package com.obradex.hexamobrecoverylite.a;

import java.io.Serializable;
import java.util.List;

public class Library implements Serializable {
	private String name;
	private List<PlaylistVideo> entries;
	
	public Library(String name, List<PlaylistVideo> entries) {
		this.name=name;
		this.entries=entries;
	}
	
	
}
