/*
 * Keeps the process's login state in one lazily created object. Callers reach it through
 * getInstance, sign an account in with CreateNewUser, and read that account's active buddy through
 * the two getters. The fields are public, so every caller shares them and may overwrite them.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;

/**
 * The process-wide session: the signed-in account, its id, and this phone's push token.
 */
public class QQConnectList {

	private static QQConnectList instance = null;

	/** The signed-in account, or null when nobody is signed in. */
	public QQConnect activedUser = null;
	/** The id of the signed-in account; the key of its stored chats and messages. */
	public String activeUserID = null;
	/** This phone's push token. */
	public String token = null;

	public static synchronized QQConnectList getInstance() {
		if (instance == null) {
			instance = new QQConnectList();
		}
		return instance;
	}

	/** Signs the account in: it becomes the active user, with no watches until the login reply adds them. */
	public void CreateNewUser(Context context, String userID, String password) {
		activedUser = new QQConnect(userID, password);
		activeUserID = userID;
	}

	public Buddy GetActivedBuddy() {
		return activedUser == null ? null : activedUser.getActiveBuddy();
	}

	public String GetActivedBuddyNickname() {
		// Returns an empty string, not null, when nobody is signed in or the account has no active
		// buddy.
		Buddy buddy = GetActivedBuddy();
		return buddy == null ? "" : buddy.getNickName();
	}
}
