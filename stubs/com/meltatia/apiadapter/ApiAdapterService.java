/*
 * Stand-in for the adapter app's service (another app), which drives the printer on the models
 * that have it. It keeps its open state, writes what it is sent to the log under
 * PrinterStubs.TAG, and answers queryStatus with 0: paper present.
 */
package com.meltatia.apiadapter;

import android.os.IBinder;

import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.stubs.PrinterStubs;

public class ApiAdapterService extends IApiAdapterService.Stub {

	private boolean opened = false;

	@Override
	public void open(IBinder client) {
		opened = true;
	}

	@Override
	public int close() {
		opened = false;
		return 0;
	}

	@Override
	public void write(byte[] data, int length) {
		if (opened) {
			PrinterStubs.logWrite(data, length);
		}
	}

	@Override
	public int queryStatus() {
		return opened ? 0 : -1;
	}
}
