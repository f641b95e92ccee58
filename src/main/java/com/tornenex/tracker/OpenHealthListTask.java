/*
 * Runnable that, when run, starts HealthListActivity from its owner's activity, using an explicit
 * class intent and no extras.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenHealthListTask implements Runnable {
    final UnreadCountTask owner;

    OpenHealthListTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity((new Intent()).setClass(owner.activity, HealthListActivity.class));
    }
}
