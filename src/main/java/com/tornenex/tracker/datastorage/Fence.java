/*
 * Plain holder for one fence slot. FenceList fills its fields from replies, and the set-fence
 * request marks a saved one valid.
 */
package com.tornenex.tracker.datastorage;

/**
 * One safe-area fence slot of a watch: a circle around a point. An unused slot is invalid.
 */
public class Fence {

	private int index;
	public boolean valid = false;
	public String name = "";
	public double latitude;
	public double longitude;
	/** Metres. */
	public int radius;

	public Fence(int index) {
		this.index = index;
	}

	/** The fence's slot number on the server. */
	public int getIndex() {
		return index;
	}

	public boolean isValid() {
		return valid;
	}
}
