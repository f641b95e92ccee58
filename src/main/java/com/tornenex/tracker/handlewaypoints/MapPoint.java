/*
 * Holds one point with a time: the constructor sets all three fields, only getters follow, so
 * nothing changes them later, and no coordinate range is checked.
 */
package com.tornenex.tracker.handlewaypoints;

/**
 * One point of a watch's track: where it was and when.
 */
public class MapPoint {

	private double latitude;
	private double longitude;
	private String time;

	public MapPoint(double latitude, double longitude, String time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The time of the point as the server gives it. */
	public String getTime() {
		return time;
	}
}
