/*
 * Runnable that, when run, starts FenceActivity from its owner's activity, using an explicit class
 * intent with no extras.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenFenceTask implements Runnable {
    final UnreadCountTask owner;

    OpenFenceTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity((new Intent()).setClass(owner.activity, FenceActivity.class));
    }
}
