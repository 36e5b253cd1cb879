/*
 * Holds a status snapshot for one device: an id, an int type and a nested Status object. Status
 * holds power, two temperatures, mode, output states, three error fields, pump count and type, a
 * clock time and two time windows. All of these are ints with plain accessors, and nothing
 * validates or converts them.
 */
package com.quamedor.xspa.bean;

public class XspaStatusEntity {
	private String deviceId;
	private int type;
	/**
	 * Stays null until setStatus is called, and getStatus then returns null.
	 */
	private Status status;
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Status is an inner, non-static class, so code that creates one needs an enclosing instance,
	 * as in outer.new Status().
	 */
	public class Status{
		private int power;
		private int setTemp;
		private int temp;
		private int mode;
		private int heater;
		private int circPump;
		/**
		 * jet1 and jet2 each have an L and an H field, while jet3 and jet4 have one field each.
		 */
		private int jet1L;
		private int jet1H;
		private int jet2L;
		private int jet2H;
		private int jet3;
		private int jet4;
		private int blower;
		private int light;
		private int o3;
		/**
		 * The three error fields are stored independently, and none is derived from another.
		 */
		private int hotCoolErr;
		private int flagErr;
		private int codeErr;
		private int pumpNum;
		private int pumpType;
		/**
		 * The clock time is kept apart from the two windows below.
		 */
		private int hour;
		private int minute;
		/**
		 * These names differ from SettingEntity's, for example startHour1 here against
		 * startAtHour1 there, so copying between the two classes must map each field by hand.
		 */
		private int startHour1;
		private int startMinute1;
		private int endHour1;
		private int endMinute1;
		private int startHour2;
		private int startMinute2;
		private int endHour2;
		private int endMinute2;
		public int getPower() {
			return power;
		}
		public void setPower(int power) {
			this.power = power;
		}
		public int getJet1L() {
			return jet1L;
		}
		public void setJet1L(int jet1l) {
			jet1L = jet1l;
		}
		public int getJet1H() {
			return jet1H;
		}
		public void setJet1H(int jet1h) {
			jet1H = jet1h;
		}
		public int getJet2L() {
			return jet2L;
		}
		public void setJet2L(int jet2l) {
			jet2L = jet2l;
		}
		public int getJet2H() {
			return jet2H;
		}
		public void setJet2H(int jet2h) {
			jet2H = jet2h;
		}
		public int getJet3() {
			return jet3;
		}
		public void setJet3(int jet3) {
			this.jet3 = jet3;
		}
		public int getJet4() {
			return jet4;
		}
		public void setJet4(int jet4) {
			this.jet4 = jet4;
		}
		public int getBlower() {
			return blower;
		}
		public void setBlower(int blower) {
			this.blower = blower;
		}
		public int getLight() {
			return light;
		}
		public void setLight(int light) {
			this.light = light;
		}
		public int getSetTemp() {
			return setTemp;
		}
		public void setSetTemp(int setTemp) {
			this.setTemp = setTemp;
		}
		public int getTemp() {
			return temp;
		}
		/**
		 * This method writes temp, not setTemp; setSetTemp writes setTemp.
		 */
		public void setTemp(int temp) {
			this.temp = temp;
		}
		public int getMode() {
			return mode;
		}
		public void setMode(int mode) {
			this.mode = mode;
		}
		public int getHeater() {
			return heater;
		}
		public void setHeater(int heater) {
			this.heater = heater;
		}
		public int getCircPump() {
			return circPump;
		}
		public void setCircPump(int circPump) {
			this.circPump = circPump;
		}
		public int getO3() {
			return o3;
		}
		public void setO3(int o3) {
			this.o3 = o3;
		}
		public int getHotCoolErr() {
			return hotCoolErr;
		}
		public void setHotCoolErr(int hotCoolErr) {
			this.hotCoolErr = hotCoolErr;
		}
		public int getFlagErr() {
			return flagErr;
		}
		public void setFlagErr(int flagErr) {
			this.flagErr = flagErr;
		}
		public int getCodeErr() {
			return codeErr;
		}
		public void setCodeErr(int codeErr) {
			this.codeErr = codeErr;
		}
		public int getPumpNum() {
			return pumpNum;
		}
		public void setPumpNum(int pumpNum) {
			this.pumpNum = pumpNum;
		}
		public int getPumpType() {
			return pumpType;
		}
		public void setPumpType(int pumpType) {
			this.pumpType = pumpType;
		}
		public int getHour() {
			return hour;
		}
		public void setHour(int hour) {
			this.hour = hour;
		}
		public int getMinute() {
			return minute;
		}
		public void setMinute(int minute) {
			this.minute = minute;
		}
		public int getStartHour1() {
			return startHour1;
		}
		public void setStartHour1(int startHour1) {
			this.startHour1 = startHour1;
		}
		public int getStartMinute1() {
			return startMinute1;
		}
		public void setStartMinute1(int startMinute1) {
			this.startMinute1 = startMinute1;
		}
		public int getEndHour1() {
			return endHour1;
		}
		public void setEndHour1(int endHour1) {
			this.endHour1 = endHour1;
		}
		public int getEndMinute1() {
			return endMinute1;
		}
		public void setEndMinute1(int endMinute1) {
			this.endMinute1 = endMinute1;
		}
		public int getStartHour2() {
			return startHour2;
		}
		public void setStartHour2(int startHour2) {
			this.startHour2 = startHour2;
		}
		public int getStartMinute2() {
			return startMinute2;
		}
		public void setStartMinute2(int startMinute2) {
			this.startMinute2 = startMinute2;
		}
		public int getEndHour2() {
			return endHour2;
		}
		public void setEndHour2(int endHour2) {
			this.endHour2 = endHour2;
		}
		public int getEndMinute2() {
			return endMinute2;
		}
		public void setEndMinute2(int endMinute2) {
			this.endMinute2 = endMinute2;
		}
	}
}
