/*
 * Runnable that, when run, starts BLEScanActivity from its owner's activity, using an explicit
 * class intent with no extras.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenBLEScanTask implements Runnable {
    final UnreadCountTask owner;

    OpenBLEScanTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity(new Intent().setClass(owner.activity, BLEScanActivity.class));
    }
}
