/*
 * Runnable that, when run, starts RecordersActivity from its owner's activity and sets the boolean
 * extra "numberchange" to false.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenRecordersTask implements Runnable {
    final UnreadCountTask owner;

    OpenRecordersTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity(new Intent().setClass(owner.activity, RecordersActivity.class)
                .putExtra("numberchange", false));
    }
}
