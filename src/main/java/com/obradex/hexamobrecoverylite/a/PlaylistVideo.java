package com.obradex.hexamobrecoverylite.a;

import java.io.Serializable;

/**
 * One feed item of a Library; Serializable, as the Library travels in a Bundle.
 */
public class PlaylistVideo implements Serializable {
	private String name;
	private String videoUrl;
	private String thumbnailUrl;

	public PlaylistVideo(String name, String videoUrl, String thumbnailUrl) {
		this.name = name;
		this.videoUrl = videoUrl;
		this.thumbnailUrl = thumbnailUrl;
	}
}
