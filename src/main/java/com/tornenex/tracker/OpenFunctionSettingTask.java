/*
 * Runnable that, when run, starts FunctionSettingActivity from its owner's activity, using an
 * explicit class intent and passing no extras.
 */
package com.tornenex.tracker;

import android.content.Intent;

class OpenFunctionSettingTask implements Runnable {
    final UnreadCountTask owner;

    OpenFunctionSettingTask(UnreadCountTask owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        owner.activity.startActivity((new Intent()).setClass(owner.activity, FunctionSettingActivity.class));
    }
}
