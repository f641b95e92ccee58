/*
 * Turns the getcontact.php reply into one list of MyContactItem for the watch's Buddy. Each entry
 * of "C" becomes a family item that carries its own slot number from "R". The plain strings of "O"
 * are appended as other items, numbered on from the list's size. The list reaches the Buddy only
 * when one is found, but what=3 is sent either way.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.tool.TorneNexTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches the watch's number slots into its Buddy: the six family slots, then the other numbers.
 * Done: what=3; refused: what=1 with the text.
 */
public class GetContactAynsc extends AynscRequest
{
	public GetContactAynsc(String userId, String password, String imei, int index, BuddyRole role, Handler handler,
			Context context)
	{
		super("getcontact.php", userId, password, imei, index, role, handler, context);
	}

	@Override
	protected void onReply(JSONObject json) throws JSONException
	{
		ArrayList<MyContactItem> items = new ArrayList<MyContactItem>();
		JSONArray family = json.getJSONArray("C");
		for (int i = 0; i < family.length(); i++)
		{
			JSONObject m = family.getJSONObject(i);
			items.add(new MyContactItem(m.getInt("R"), m.optString("U"), m.optString("S"), m.optInt("A", 1),
					TorneNexTool.getdecodeBase64(m.optString("N")), m.optInt("M") == 1, MyContactItem.TYPE_FAMILY));
		}
		JSONArray others = json.getJSONArray("O");
		for (int i = 0; i < others.length(); i++)
		{
			// Numbers continue after the family: with six family entries, the first other number
			// gets slot 7 and the next gets slot 8.
			items.add(new MyContactItem(items.size() + 1, others.getString(i), "", 1, "", false, MyContactItem.TYPE_OTHER));
		}
		Buddy buddy = buddy();
		if (buddy != null)
		{
			buddy.setContactItems(items);
		}
		send(3, 0, null);
	}
}
