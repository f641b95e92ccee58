/*
 * Compile-time debug switches; as static final constants, changing one needs a rebuild.
 */
package com.tornenex.tracker.utils;

public class DebugUtil
{
	public final static boolean sIsUIOnly = false;

	// 是否打印
	public final static boolean mEnablePrint = true;

	public final static boolean saveFile = false;

	public final static boolean mDumpLog = false ;
}
