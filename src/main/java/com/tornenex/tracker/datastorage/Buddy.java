/*
 * Holds everything the app knows about one watch slot of an account. The slot number is fixed at
 * construction. UpdateWithJson fills the rest from a server reply and marks the slot bound, and
 * setValid(false) clears the watch-specific data when it is unbound. The create...Str methods turn
 * the contact slots into the comma-terminated lists the contact requests send. The track map is
 * filled by the waypoint request and read back by date key.
 */
package com.tornenex.tracker.datastorage;

import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.model.FriendItem;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.tool.TorneNexTool;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One watch slot of the account: the bound watch, the signed-in user's role toward it, the child's
 * data, the watch's settings, and what was fetched for it (tracks by date, fences).
 */
public class Buddy {

	/**
	 * Public, and also read directly by QQConnect; empty while the slot is unbound.
	 */
	public String imei = "";

	/**
	 * Slot number 1 to 6 in QQConnect, fixed for the object's life.
	 */
	private int index;
	private boolean valid = false;
	private int roleIndex = 0;
	private boolean admin = false;
	private String nickName = "";
	private String phoneNumber = "";
	private String avatar = null;
	private int sex = 0;
	private int height = 0;
	private int weight = 0;
	/**
	 * These defaults hold until a reply carries the matching key: 60 s reporting, a step target of
	 * 10000, and timed power and alarm in their off forms.
	 */
	private int reportInterval = 60;
	private String classDisableTime = "";
	private String timingPowerOff = "ff:ff ff:ff";
	private String alarmTime = "00 00:00";
	private boolean disablePowerOff = false;
	private boolean receiveNotificationEnable = false;
	private int stepTargetValue = 10000;
	private String downloadURL = "";
	private ArrayList<MyContactItem> contactItems = new ArrayList<MyContactItem>();
	private ArrayList<FriendItem> friendItems = new ArrayList<FriendItem>();
	private FenceList fencesList = new FenceList();
	/**
	 * Tracks keyed by the server's date string. They survive setValid(true) but are emptied on
	 * unbind.
	 */
	private HashMap<String, ArrayList<MapPoint>> waypoints = new HashMap<String, ArrayList<MapPoint>>();

	public Buddy(int index) {
		this.index = index;
	}

	/**
	 * Reads one watch of a reply: "I" imei, "R" the user's role index, "A" 1 when the user is the
	 * admin, "N" Base64 nickname, "P" watch number, "AV" Base64 avatar image, "S" sex, "H" height,
	 * "W" weight, "RI" report interval in seconds, "CT" class-time string, "TP" timed power
	 * "HH:MM HH:MM", "AT" alarm "xx HH:MM", "DP" 1 when the power key is locked, "ST" step target,
	 * "PU" 1 when push is on. Missing keys keep their value. The slot becomes valid.
	 */
	public void UpdateWithJson(JSONObject json) {
		imei = json.optString("I", imei);
		roleIndex = json.optInt("R", roleIndex);
		// The current flag is passed as the fallback, so a reply without "A" keeps it, and any
		// value other than 1 clears it. "DP" and "PU" below follow the same pattern.
		admin = json.optInt("A", admin ? 1 : 0) == 1;
		if (json.has("N")) {
			nickName = TorneNexTool.getdecodeBase64(json.optString("N"));
		}
		phoneNumber = json.optString("P", phoneNumber);
		if (json.has("AV")) {
			String av = json.optString("AV");
			// An empty "AV" is stored as null, the no-custom-avatar case, rather than as an empty
			// string.
			avatar = av.length() == 0 ? null : av;
		}
		sex = json.optInt("S", sex);
		height = json.optInt("H", height);
		weight = json.optInt("W", weight);
		reportInterval = json.optInt("RI", reportInterval);
		classDisableTime = json.optString("CT", classDisableTime);
		timingPowerOff = json.optString("TP", timingPowerOff);
		alarmTime = json.optString("AT", alarmTime);
		disablePowerOff = json.optInt("DP", disablePowerOff ? 1 : 0) == 1;
		stepTargetValue = json.optInt("ST", stepTargetValue);
		receiveNotificationEnable = json.optInt("PU", receiveNotificationEnable ? 1 : 0) == 1;
		valid = true;
	}

	public String getImei() {
		return imei;
	}

	public int getIndex() {
		return index;
	}

	public boolean isValid() {
		return valid;
	}

	/** An unbound slot is cleared of the watch it held. */
	public void setValid(boolean valid) {
		this.valid = valid;
		// Only the IMEI, admin flag, contacts, friends, fences and tracks are reset; nickname,
		// number and settings keep their old values until the next UpdateWithJson. New lists are
		// made rather than clearing the old ones, so lists handed out earlier keep their items.
		if (!valid) {
			imei = "";
			admin = false;
			contactItems = new ArrayList<MyContactItem>();
			friendItems = new ArrayList<FriendItem>();
			fencesList = new FenceList();
			waypoints.clear();
		}
	}

	public BuddyRole getRole() {
		return BuddyRole.getRole(roleIndex);
	}

	public int getRoleIndex() {
		return roleIndex;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/** The avatar image as Base64 text, or null for the default avatar. */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/** Seconds between position reports. */
	public int getReportInterval() {
		return reportInterval;
	}

	public void setReportInterval(int reportInterval) {
		this.reportInterval = reportInterval;
	}

	public String getClassDisableTime() {
		return classDisableTime;
	}

	public void setClassDisableTime(String classDisableTime) {
		// null is stored as the field's empty form. The timed power and alarm setters below do the
		// same with their off forms.
		this.classDisableTime = classDisableTime == null ? "" : classDisableTime;
	}

	/** "HH:MM HH:MM" (off, on); "ff:ff ff:ff" when not set. */
	public String getTimingPowerOff() {
		return timingPowerOff;
	}

	public void setTimingPowerOff(String timingPowerOff) {
		this.timingPowerOff = timingPowerOff == null ? "ff:ff ff:ff" : timingPowerOff;
	}

	/** "xx HH:MM"; "00 00:00" when off. */
	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime == null ? "00 00:00" : alarmTime;
	}

	public boolean isDisablePowerOff() {
		return disablePowerOff;
	}

	public void setDisablePowerOff(boolean disablePowerOff) {
		this.disablePowerOff = disablePowerOff;
	}

	public boolean getReceiveNotificationEnable() {
		return receiveNotificationEnable;
	}

	public void setReceiveNotificationEnable(boolean receiveNotificationEnable) {
		this.receiveNotificationEnable = receiveNotificationEnable;
	}

	public int getStepTargetValue() {
		return stepTargetValue;
	}

	public void setStepTargetValue(int stepTargetValue) {
		this.stepTargetValue = stepTargetValue;
	}

	/** The address that the friends' avatar file names are appended to. */
	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL == null ? "" : downloadURL;
	}

	/** The number slots of the watch, slot i + 1 at position i. */
	public ArrayList<MyContactItem> getContactItems() {
		return contactItems;
	}

	public void setContactItems(ArrayList<MyContactItem> contactItems) {
		// A null list is replaced by an empty one, so getContactItems never returns null.
		this.contactItems = contactItems == null ? new ArrayList<MyContactItem>() : contactItems;
	}

	public ArrayList<FriendItem> getFriendItems() {
		return friendItems;
	}

	public void setFriendItems(ArrayList<FriendItem> friendItems) {
		this.friendItems = friendItems == null ? new ArrayList<FriendItem>() : friendItems;
	}

	/**
	 * The other numbers (slots 7 on) as the contact request sends them, each followed by ",".
	 * With change, slot roleIndex holds number ("" clears it).
	 */
	public String createNumberStr(boolean change, int roleIndex, String number) {
		StringBuilder sb = new StringBuilder();
		// The loop starts at position 6, so the first six slots never appear in the string. With 8
		// contacts, change true, roleIndex 8 and number "123", the result is "<slot 7
		// number>,123,". A roleIndex of 1 to 6 matches no position and changes nothing.
		for (int i = 6; i < contactItems.size(); i++) {
			sb.append(change && i == roleIndex - 1 ? number : contactItems.get(i).getNumber()).append(",");
		}
		return sb.toString();
	}

	/** The avatar numbers of all slots, each followed by ","; with change, slot roleIndex holds avatar. */
	public String createAvatarStr(boolean change, int roleIndex, String avatar) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < contactItems.size(); i++) {
			// Position i is slot i + 1, so roleIndex 3 replaces position 2, and a roleIndex
			// outside the list changes nothing. With no contacts the result is "".
			sb.append(change && i == roleIndex - 1 ? avatar : String.valueOf(contactItems.get(i).getAvatarIndex()))
					.append(",");
		}
		return sb.toString();
	}

	/** The Base64 nicknames of all slots, each followed by ","; with change, slot roleIndex holds nickName. */
	public String createNickNameStr(boolean change, int roleIndex, String nickName) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < contactItems.size(); i++) {
			String name = change && i == roleIndex - 1 ? nickName : contactItems.get(i).getNickName();
			// Every name, changed or not, is Base64 encoded here, so nickName is passed as plain
			// text.
			sb.append(TorneNexTool.getBase64(name)).append(",");
		}
		return sb.toString();
	}

	public FenceList getFencesList() {
		return fencesList;
	}

	/** Keeps the track of one date under its key. */
	public void addWaypoints(String dateKey, ArrayList<MapPoint> points) {
		// A second fetch of the same date replaces the earlier track.
		waypoints.put(dateKey, points);
	}

	/** The track kept under the date key; empty when none was fetched. */
	public ArrayList<MapPoint> fetchWaypoints(String dateKey) {
		ArrayList<MapPoint> points = waypoints.get(dateKey);
		// The empty list returned for a missing date is new and not stored, so adding to it does
		// not create a track.
		return points == null ? new ArrayList<MapPoint>() : points;
	}
}
