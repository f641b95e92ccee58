/*
 * Runnable that, when run, starts NewContactActivity from its owner's activity, the same screen
 * OpenContactTask and OpenNewContactTask open.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenFamilyTask implements Runnable {
    final UnreadCountTask owner;

    OpenFamilyTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity((new Intent()).setClass(owner.activity, NewContactActivity.class));
    }
}
