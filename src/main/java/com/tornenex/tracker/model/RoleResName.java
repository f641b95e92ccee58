/*
 * Immutable holder of two resource ids and a role index; GalleryAdapter reads the ids to draw a
 * cell, and the role index lets a chosen cell be mapped back to its role.
 */
package com.tornenex.tracker.model;

/**
 * One cell of the role grid: the role's avatar, its name and its role index.
 */
public class RoleResName {
	private int drawableResId;
	private int stringResId;
	private int roleIndex;

	public RoleResName(int drawableResId, int stringResId, int roleIndex) {
		this.drawableResId = drawableResId;
		this.stringResId = stringResId;
		this.roleIndex = roleIndex;
	}

	public int getDrawableResId() {
		return drawableResId;
	}

	public int getStringResId() {
		return stringResId;
	}

	public int getRoleIndex() {
		return roleIndex;
	}
}
