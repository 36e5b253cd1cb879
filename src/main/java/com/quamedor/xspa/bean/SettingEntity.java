/*
 * Holds one settings record: a mode, a set temperature and two start/end time windows, each time
 * split into separate hour and minute ints. It has plain getters and setters with no range checks,
 * so any int is stored as given.
 */
package com.quamedor.xspa.bean;

public class SettingEntity {
	private int mode;
	private int setTemp;
	/**
	 * The first window is stored as four fields, so 6:30 to 8:15 becomes 6, 30, 8 and 15. Nothing
	 * checks that the hours fall in 0–23 or the minutes in 0–59.
	 */
	private int startAtHour1;
	private int startAtMinute1;
	private int endAtHour1;
	private int endAtMinute1;
	/**
	 * The second window uses the same four-field layout as the first and is independent of it.
	 */
	private int startAtHour2;
	private int startAtMinute2;
	private int endAtHour2;
	private int endAtMinute2;
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public int getSetTemp() {
		return setTemp;
	}
	public void setSetTemp(int setTemp) {
		this.setTemp = setTemp;
	}
	public int getStartAtHour1() {
		return startAtHour1;
	}
	public void setStartAtHour1(int startAtHour1) {
		this.startAtHour1 = startAtHour1;
	}
	public int getStartAtMinute1() {
		return startAtMinute1;
	}
	public void setStartAtMinute1(int startAtMinute1) {
		this.startAtMinute1 = startAtMinute1;
	}
	public int getEndAtHour1() {
		return endAtHour1;
	}
	public void setEndAtHour1(int endAtHour1) {
		this.endAtHour1 = endAtHour1;
	}
	public int getEndAtMinute1() {
		return endAtMinute1;
	}
	public void setEndAtMinute1(int endAtMinute1) {
		this.endAtMinute1 = endAtMinute1;
	}
	public int getStartAtHour2() {
		return startAtHour2;
	}
	public void setStartAtHour2(int startAtHour2) {
		this.startAtHour2 = startAtHour2;
	}
	public int getStartAtMinute2() {
		return startAtMinute2;
	}
	public void setStartAtMinute2(int startAtMinute2) {
		this.startAtMinute2 = startAtMinute2;
	}
	public int getEndAtHour2() {
		return endAtHour2;
	}
	public void setEndAtHour2(int endAtHour2) {
		this.endAtHour2 = endAtHour2;
	}
	public int getEndAtMinute2() {
		return endAtMinute2;
	}
	public void setEndAtMinute2(int endAtMinute2) {
		this.endAtMinute2 = endAtMinute2;
	}
}
