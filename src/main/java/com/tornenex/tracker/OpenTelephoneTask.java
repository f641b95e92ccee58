/*
 * Runnable that, when run, starts TelephoneActivity from its owner's activity and sets the boolean
 * extra "numberchange" to false.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenTelephoneTask implements Runnable {
    final UnreadCountTask owner;

    OpenTelephoneTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity((new Intent()).setClass(owner.activity, TelephoneActivity.class).putExtra("numberchange", false));
    }
}
