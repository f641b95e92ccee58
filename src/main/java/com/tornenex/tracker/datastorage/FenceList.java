/*
 * Keeps one watch's fences in a fixed array where position i holds slot i + 1. A reply replaces
 * the whole set, and deleting swaps a slot for a fresh invalid Fence. Adding goes through
 * createModifyFence, which hands out a separate Fence for the first free slot without putting it
 * in the array.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;

import com.tornenex.tracker.tool.TorneNexTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The fence slots 1 to {@link #MAX_FENCE_COUNT} of one watch.
 */
public class FenceList {

	public static final int MAX_FENCE_COUNT = 3;

	private Fence[] fences = new Fence[MAX_FENCE_COUNT];
	private Fence modifyFence = null;

	public FenceList() {
		for (int i = 0; i < MAX_FENCE_COUNT; i++) {
			fences[i] = new Fence(i + 1);
		}
	}

	/** The fences in use, by slot. */
	public ArrayList<Fence> getAllValidFences() {
		ArrayList<Fence> list = new ArrayList<Fence>();
		for (Fence fence : fences) {
			if (fence.isValid()) {
				list.add(fence);
			}
		}
		return list;
	}

	public boolean hasInvalidFence() {
		// True while at least one slot is free, that is while fewer than 3 fences are in use.
		return getAllValidFences().size() < MAX_FENCE_COUNT;
	}

	/**
	 * Replaces the fences with those of the GetFence reply: {"IN":watch slot, "F":[{"I":fence slot,
	 * "N":Base64 name, "LA":latitude, "LO":longitude, "R":radius in metres}, ...]}. Slots not listed are free.
	 */
	public void addFenceWithJson(JSONObject json, Context context) throws JSONException {
		// All slots are reset first so that fences missing from the reply end up free. Items with
		// a slot outside 1 to 3 are skipped, and a slot listed twice keeps the later item. A
		// missing "I", "LA", "LO" or "R" throws, leaving the items read before it in place.
		for (int i = 0; i < MAX_FENCE_COUNT; i++) {
			fences[i] = new Fence(i + 1);
		}
		JSONArray array = json.optJSONArray("F");
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			int index = item.getInt("I");
			if (index < 1 || index > MAX_FENCE_COUNT) {
				continue;
			}
			Fence fence = fences[index - 1];
			fence.name = TorneNexTool.getdecodeBase64(item.optString("N"));
			fence.latitude = item.getDouble("LA");
			fence.longitude = item.getDouble("LO");
			fence.radius = item.getInt("R");
			fence.valid = true;
		}
	}

	/** Frees the slot of a deleted fence. */
	public void deleteFenceWithIndex(int index) {
		if (index >= 1 && index <= MAX_FENCE_COUNT) {
			fences[index - 1] = new Fence(index);
		}
	}

	/** Starts a new fence in the first free slot; null when none is free. */
	public Fence createModifyFence() {
		modifyFence = null;
		for (Fence fence : fences) {
			if (!fence.isValid()) {
				// A new Fence carrying the free slot's number, so the array itself is not changed
				// here.
				modifyFence = new Fence(fence.getIndex());
				break;
			}
		}
		return modifyFence;
	}

	/** The fence being added, as createModifyFence left it. */
	public Fence getModifyFence() {
		return modifyFence;
	}
}
