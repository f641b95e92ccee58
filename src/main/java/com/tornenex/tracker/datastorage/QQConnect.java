/*
 * Represents the signed-in account: its credentials, a fixed array of six watch slots, which slot
 * is selected, and the discover messages received for it. Position i holds slot i + 1, and no slot
 * object is ever replaced, so a Buddy reference stays usable while its contents change.
 * AddLoginBuddies fills the slots from a reply and fixes the selection. The two discover methods
 * are synchronized on the account, so counting never overlaps a merge.
 */
package com.tornenex.tracker.datastorage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One signed-in account and the watches bound to it. A watch sits in one of the slots 1 to
 * {@link #MAX_BUDDY_COUNT}; every slot always holds a Buddy, which is valid once a watch is bound there.
 */
public class QQConnect {

	public static final int MAX_BUDDY_COUNT = 6;

	private String userID;
	private String password;
	private Buddy[] buddies = new Buddy[MAX_BUDDY_COUNT];
	/**
	 * 0 means no watch is selected; getActiveBuddy then returns null.
	 */
	private int activeBuddyIndex = 0;
	private ArrayList<JSONObject> discoverMessages = new ArrayList<JSONObject>();

	public QQConnect(String userID, String password) {
		this.userID = userID;
		this.password = password;
		for (int i = 0; i < MAX_BUDDY_COUNT; i++) {
			buddies[i] = new Buddy(i + 1);
		}
	}

	public String getUserID() {
		return userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isValid() {
		return userID != null && userID.length() > 0;
	}

	/** The watch in slot index (1 to 6), valid or not; null outside the slots. */
	public Buddy getBuddyWithIndex(int index) {
		if (index < 1 || index > MAX_BUDDY_COUNT) {
			return null;
		}
		return buddies[index - 1];
	}

	/** The valid watch with this IMEI, or null. */
	public Buddy getBuddyWithID(String imei) {
		for (Buddy buddy : buddies) {
			// Unbound slots are skipped, so an IMEI left in a freed slot never matches.
			if (buddy.isValid() && buddy.imei != null && buddy.imei.equals(imei)) {
				return buddy;
			}
		}
		return null;
	}

	public ArrayList<Buddy> getAllValidBuddies() {
		ArrayList<Buddy> list = new ArrayList<Buddy>();
		for (Buddy buddy : buddies) {
			if (buddy.isValid()) {
				list.add(buddy);
			}
		}
		return list;
	}

	public boolean hasValidBuddy() {
		return getAllValidBuddies().size() > 0;
	}

	/** The slot to bind this IMEI in: its own slot when it is bound already, else the first free one, 0 when none is free. */
	public int getFirstValidBuddyIndex(String imei) {
		// An IMEI that is already bound returns its own slot, so binding it again reuses that
		// slot. With slots 1 and 2 bound, a new IMEI gets 3.
		Buddy bound = getBuddyWithID(imei);
		if (bound != null) {
			return bound.getIndex();
		}
		for (Buddy buddy : buddies) {
			if (!buddy.isValid()) {
				return buddy.getIndex();
			}
		}
		return 0;
	}

	public int getActiveBuddyIndex() {
		return activeBuddyIndex;
	}

	/** Selects the watch in that slot; 0 selects none. */
	public void setActiveBuddyIndex(int index) {
		// There is no range check: a value outside 1 to 6 acts like 0, since getBuddyWithIndex
		// then returns null.
		activeBuddyIndex = index;
	}

	/** The selected watch, or null when none is selected. */
	public Buddy getActiveBuddy() {
		return getBuddyWithIndex(activeBuddyIndex);
	}

	/**
	 * Adds the watches of the Login reply: {"B":[watch, ...]}, each watch as read by
	 * {@link Buddy#UpdateWithJson}. The first valid watch is selected when the selected slot is empty.
	 */
	public void AddLoginBuddies(JSONObject json) {
		JSONArray array = json.optJSONArray("B");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				// Each watch names its own slot in "IN". A missing or out-of-range slot, where
				// optInt gives 0, or a non-object item is skipped.
				Buddy buddy = item == null ? null : getBuddyWithIndex(item.optInt("IN"));
				if (buddy != null) {
					buddy.UpdateWithJson(item);
				}
			}
		}
		Buddy active = getActiveBuddy();
		// The selection only moves when it points to no slot or to an unbound one, so a reply
		// never takes the selection from a bound watch.
		if (active == null || !active.isValid()) {
			ArrayList<Buddy> valid = getAllValidBuddies();
			activeBuddyIndex = valid.isEmpty() ? 0 : valid.get(0).getIndex();
		}
	}

	/**
	 * Keeps the discover messages of the discover reply: {"D":[{"ID":id, "R":1 when read, ...}, ...]}.
	 * A message already kept (same ID) is replaced.
	 */
	public synchronized void DecomposeDiscoverJSON(JSONObject json) {
		JSONArray array = json.optJSONArray("D");
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item == null) {
				continue;
			}
			// The loop walks backwards so removals do not skip entries. Items without "ID" all
			// compare as "", so they replace one another.
			for (int j = discoverMessages.size() - 1; j >= 0; j--) {
				if (discoverMessages.get(j).optString("ID").equals(item.optString("ID"))) {
					discoverMessages.remove(j);
				}
			}
			discoverMessages.add(item);
		}
	}

	public synchronized long GetDiscoverUnreadCount() {
		long count = 0;
		for (JSONObject item : discoverMessages) {
			// A message without "R" counts as unread.
			if (item.optInt("R") == 0) {
				count++;
			}
		}
		return count;
	}
}
