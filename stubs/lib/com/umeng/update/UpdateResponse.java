/*
 * Stand-in for the Umeng auto-update SDK: what an update check found. The stand-in finds nothing.
 */
package com.umeng.update;

public class UpdateResponse
{
}
