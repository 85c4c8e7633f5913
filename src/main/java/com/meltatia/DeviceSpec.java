package com.meltatia;

/**
 * The specification of a device, as POSTerminal.getDeviceSpec returns it.
 */
public interface DeviceSpec {
}
