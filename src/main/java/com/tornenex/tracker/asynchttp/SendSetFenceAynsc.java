/*
 * Sends one fence to the watch's setfence request and reports the outcome to the handler. The
 * constructor turns the Fence into request parameters, and on success the reply handler marks that
 * same Fence object valid and hands it back, so the receiver gets exactly the fence it asked to
 * save.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.tool.TorneNexTool;

import org.json.JSONObject;

/**
 * Saves a fence of the watch in its slot: a circle of radius metres around a point, with a name.
 * Done: what=14 and the fence becomes valid; refused or no answer: what=15.
 */
public class SendSetFenceAynsc extends AynscRequest
{
	private final Fence fence;

	public SendSetFenceAynsc(String userId, String password, String imei, int index, BuddyRole role, Fence fence, Handler handler,
			Context context)
	{
		super("setfence.php", userId, password, imei, index, role, handler, context);
		this.fence = fence;
		// The slot number is 1 to 3, as FenceList numbers its fences. The name goes as Base64, and
		// the coordinates and radius as decimal text, so a radius of 200 is sent as "200".
		params.put("c", String.valueOf(fence.getIndex()));
		params.put("na", TorneNexTool.getBase64(fence.name));
		params.put("la", String.valueOf(fence.latitude));
		params.put("lo", String.valueOf(fence.longitude));
		params.put("ra", String.valueOf(fence.radius));
	}

	@Override
	protected void onReply(JSONObject json)
	{
		// This is the object the constructor got. The FenceList's own slot is not changed here.
		fence.valid = true;
		send(14, 0, fence);
	}

	@Override
	protected void onError(int code)
	{
		send(15, code, null);
	}

	@Override
	protected void onNoAnswer()
	{
		send(15, 0, null);
	}
}
