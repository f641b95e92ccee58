/*
 * Holds one friend entry as three strings, with each null turned into "" at construction; there
 * are no setters, so every getter is always non-null.
 */
package com.tornenex.tracker.model;

/**
 * One friend of a watch: another watch, its nickname (Base64) and avatar file name ("" for none).
 */
public class FriendItem
{
	private String name;
	private String avatar;
	private String imei;

	public FriendItem(String name, String avatar, String imei)
	{
		this.name = name == null ? "" : name;
		this.avatar = avatar == null ? "" : avatar;
		this.imei = imei == null ? "" : imei;
	}

	public String getName()
	{
		return name;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public String getImei()
	{
		return imei;
	}
}
