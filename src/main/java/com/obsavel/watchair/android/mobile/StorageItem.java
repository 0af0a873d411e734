/*
 * Holds one storage location's name, path and size, set once in the constructor and read through
 * getters; with no setters, an instance does not change after creation.
 */
package com.obsavel.watchair.android.mobile;

public class StorageItem {
	private String storage_name;
	private String storage_path;
	private double storage_size;
	
	public StorageItem(String name, String path, double size)
	{
		this.storage_name = name;
		this.storage_path = path;
		this.storage_size = size;
	}
	
	public double getStorage_size() {
		return storage_size;
	}

	public String getStorage_name() {
		return storage_name;
	}

	public String getStorage_path() {
		return storage_path;
	}
	
	
}
