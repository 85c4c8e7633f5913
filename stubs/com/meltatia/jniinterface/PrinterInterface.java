/*
 * Stand-in for the terminal's printer (a device, reached natively on the terminal). It keeps its
 * open state, writes every byte it is sent to the log under PrinterStubs.TAG, reports paper
 * present, and answers a real-time status request (DLE EOT n) on the next read with one status
 * byte: 0x12, the fixed bits alone, that is no error and paper present.
 */
package com.meltatia.jniinterface;

import com.meltatia.stubs.PrinterStubs;

public class PrinterInterface {

	private static boolean opened = false;
	private static boolean statusRequested = false;

	public static synchronized int open() {
		opened = true;
		statusRequested = false;
		return 0;
	}

	public static synchronized int close() {
		opened = false;
		return 0;
	}

	public static synchronized int begin() {
		return opened ? 0 : -1;
	}

	public static synchronized int end() {
		return opened ? 0 : -1;
	}

	public static synchronized int write(byte[] data, int length) {
		if (!opened) {
			return -1;
		}
		PrinterStubs.logWrite(data, length);
		if (length >= 3 && data[0] == 0x10 && data[1] == 0x04) {
			statusRequested = true;
		}
		return length;
	}

	/** The bytes read, at most length; 0 when the printer has nothing to say. */
	public static synchronized int read(byte[] buffer, int length, int timeout) {
		if (!opened) {
			return -1;
		}
		if (!statusRequested || length < 1) {
			return 0;
		}
		statusRequested = false;
		buffer[0] = 0x12;
		return 1;
	}

	/** 1 when paper is present. */
	public static synchronized int queryStatus() {
		return opened ? 1 : -1;
	}

	/** Fills in the battery's capacity (percent) and voltage (mV). */
	public static synchronized int queryVoltage(int[] capacity, int[] voltage) {
		if (!opened) {
			return -1;
		}
		capacity[0] = 100;
		voltage[0] = 8400;
		return 0;
	}
}
