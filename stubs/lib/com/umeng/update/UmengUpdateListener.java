/*
 * Stand-in for the Umeng auto-update SDK: the callback of an update check.
 */
package com.umeng.update;

public interface UmengUpdateListener
{
	void onUpdateReturned(int statusCode, UpdateResponse updateInfo);
}
