package com.meltatia;

/**
 * A device of the terminal, opened before use and closed after.
 */
public interface Device {

	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;
}
