/*
 * Runnable that, when run, starts LogoutPswActivity from its owner's activity, using an explicit
 * class intent and no extras.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenLogoutPswTask implements Runnable {
    final UnreadCountTask owner;

    OpenLogoutPswTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity(new Intent().setClass(owner.activity, LogoutPswActivity.class));
    }
}
