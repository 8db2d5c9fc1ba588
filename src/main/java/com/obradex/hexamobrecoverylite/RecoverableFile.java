/*
 * Plain data holder for one row of a recovery table: id, path, size, type, a deletion-time string
 * and an int selected flag, filled by RecoverableStore.toRecord and read back through getters.
 */
package com.obradex.hexamobrecoverylite;

public class RecoverableFile {
	private long id, size;
	private String path, type, whenWasDeleted;
	/**
	 * Stored as an int; RecoverableStore queries treat 1 as selected.
	 */
	private int selected;
	
	public long getId() {
		return id;
	}
	
	public void setSelected(int sel) {
		selected = sel;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public void setWhenWasDeleted(String whenWasDeleted) {
		this.whenWasDeleted = whenWasDeleted;
	}
	
	public long getSize() {
		return size;
	}
	
	public String getWhenWasDeleted() {
		return whenWasDeleted;
	}
	
	public int getSelected() {
		return selected;
	}
}
