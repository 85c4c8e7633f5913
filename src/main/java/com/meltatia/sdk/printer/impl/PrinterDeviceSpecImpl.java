package com.meltatia.sdk.printer.impl;

import com.meltatia.DeviceSpec;

/**
 * The printer's device spec, as POSTerminal.getDeviceSpec loads it by name.
 */
public class PrinterDeviceSpecImpl implements DeviceSpec {

	public PrinterDeviceSpecImpl() {
	}
}
