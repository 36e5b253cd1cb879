package com.quamedor.xspa.response;

/**
 * One binding of the user's device list: the device's client id and the id of the binding, by
 * which the server removes it.
 */
public class DeviceListResponse {
	/**
	 * This is the path value that RequestInterface.removeDevice takes.
	 */
	private int bindId;
	private String clientId;

	public int getBindId() {
		return bindId;
	}

	public String getClientId() {
		return clientId;
	}
}
