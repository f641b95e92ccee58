/*
 * Keeps one contact slot with every text normalised to "", so adapters can compare with equals and
 * display values directly. Only the short number and the row type can change after construction.
 * The type drives NewContactListAdapter's choice of view type, so setType() changes how the row is
 * drawn and which menu it gets.
 */
package com.tornenex.tracker.model;

/**
 * One number slot of a watch: slots 1 to 6 are the family (role index, number, short number,
 * nickname, avatar 1 to 20), later slots the other numbers. Empty texts are "", never null.
 */
public class MyContactItem
{
	/** The row type of a family slot; 0 marks the signed-in user's own row, -1 a placeholder row. */
	public static final int TYPE_FAMILY = 1;
	/** The row type of an other-number slot. */
	public static final int TYPE_OTHER = 2;

	private int roleIndex;
	private String number;
	private String cornetNum;
	/**
	 * Stored as given; the adapter falls back to the first avatar for values outside 1 to 20.
	 */
	private int avatarIndex;
	private String nickName;
	private boolean admin;
	private int type;

	public MyContactItem(int roleIndex, String number, String cornetNum, int avatarIndex, String nickName,
			boolean admin, int type)
	{
		this.roleIndex = roleIndex;
		this.number = number == null ? "" : number;
		this.cornetNum = cornetNum == null ? "" : cornetNum;
		this.avatarIndex = avatarIndex;
		this.nickName = nickName == null ? "" : nickName;
		this.admin = admin;
		this.type = type;
	}

	public int getRoleIndex()
	{
		return roleIndex;
	}

	public String getNumber()
	{
		return number;
	}

	public String getCornetNum()
	{
		return cornetNum;
	}

	/**
	 * Null becomes "" here as in the constructor, so the no-null rule still holds after a short
	 * number is cleared.
	 */
	public void setCornetNum(String cornetNum)
	{
		this.cornetNum = cornetNum == null ? "" : cornetNum;
	}

	public int getAvatarIndex()
	{
		return avatarIndex;
	}

	public String getNickName()
	{
		return nickName;
	}

	/** Whether this member is the watch's admin. */
	public boolean isAdmin()
	{
		return admin;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
