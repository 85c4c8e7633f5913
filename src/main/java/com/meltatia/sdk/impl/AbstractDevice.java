package com.meltatia.sdk.impl;

import com.meltatia.Device;
import com.meltatia.DeviceException;

/**
 * What every device shares: its open state, the transport it was opened on, and the checks that
 * its requests begin with.
 */
public abstract class AbstractDevice implements Device {

	protected boolean isOpened = false;

	/** Which transport the device was opened on; the device says what each value means. */
	protected int currentID = 0;

	/** Refuses a second open. */
	protected void checkOpened() throws DeviceException {
		if (isOpened) {
			throw new DeviceException(-4, "device has been opened");
		}
	}

	/** Refuses use before open. */
	protected void checkNotOpened() throws DeviceException {
		if (!isOpened) {
			throw new DeviceException(-3, "device not opened");
		}
	}

	protected void checkNull(Object argument) throws DeviceException {
		if (argument == null) {
			throw new DeviceException(-7, "argument is null");
		}
	}

	/** A negative native result becomes a DeviceException carrying it. */
	protected void throwsExceptionByErrorResult(int result) throws DeviceException {
		if (result < 0) {
			throw new DeviceException(result);
		}
	}

	/** Waits until this device is notified or the timeout (in ms) passes. */
	protected synchronized void waitUntilNotifyOrTimeout(long timeout) {
		try {
			wait(timeout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
