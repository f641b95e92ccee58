/*
 * Runnable that, when run, starts BabyInfoActivity from its owner's activity, using an explicit
 * intent with no extras.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenBabyInfoTask implements Runnable {
    final UnreadCountTask owner;

    OpenBabyInfoTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity(new Intent(owner.activity, BabyInfoActivity.class));
    }
}
