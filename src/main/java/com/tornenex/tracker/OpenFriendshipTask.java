/*
 * Runnable that, when run, starts FriendshipActivity from its owner's activity, using an explicit
 * intent with no extras.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenFriendshipTask implements Runnable {
    final UnreadCountTask owner;

    OpenFriendshipTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
		owner.activity.startActivity((new Intent(owner.activity, FriendshipActivity.class)));
    }
}
