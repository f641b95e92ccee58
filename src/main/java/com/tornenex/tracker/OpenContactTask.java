/*
 * Runnable that, when run, starts NewContactActivity from its owner's activity, using an explicit
 * class intent with no extras.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenContactTask implements Runnable {
    final UnreadCountTask owner;

    OpenContactTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity((new Intent()).setClass(owner.activity, NewContactActivity.class));
    }
}
