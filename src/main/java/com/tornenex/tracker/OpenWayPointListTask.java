/*
 * Runnable that, when run, starts WayPointListActivity from its owner's activity, using an
 * explicit class intent and no extras.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenWayPointListTask implements Runnable {
    final UnreadCountTask owner;

    OpenWayPointListTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity((new Intent()).setClass(owner.activity, WayPointListActivity.class));
    }
}
