package com.tornenex.tracker;

/**
 * The base of the app's screens: a FragmentActivity that closes the shared progress dialog when
 * the screen goes away (see BaseActivity).
 */
public class AtttacBaseActivity extends BaseActivity
{
}
