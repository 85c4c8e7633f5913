package com.meltatia;

import android.content.Context;

import com.meltatia.sdk.impl.POSTerminalImpl;

/**
 * Entry point of the SDK: the terminal, its spec and its devices.
 */
public abstract class POSTerminal {

	/** The caller's context, kept for the terminal, its spec and its devices. */
	protected static Context androidContext;

	public static POSTerminal getInstance(Context context) {
		androidContext = context;
		return new POSTerminalImpl();
	}

	public abstract TerminalSpec getTerminalSpec();

	/** The names of the terminal's devices. */
	public abstract String[] listDevices();

	public abstract boolean isDeviceExist(String deviceName);

	/** The device of that name, or null when the SDK has none. */
	public abstract Device getDevice(String deviceName);

	public abstract Device getDevice(String deviceName, int logicalID);

	public abstract DeviceSpec getDeviceSpec(String deviceName);
}
