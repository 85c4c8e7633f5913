package com.meltatia;

/**
 * A device refused or failed a request. The code is the device's (negative) error result.
 */
public class DeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public DeviceException(int code) {
		this(code, "device error " + code);
	}

	public DeviceException(int code, String message) {
		super(message);
		this.code = code;
	}

	public DeviceException(String message) {
		this(-1, message);
	}

	public int getCode() {
		return code;
	}
}
