package com.meltatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.meltatia.sdk.printer.impl.PrinterDeviceSpecImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class POSTerminalTest {

	private POSTerminal terminal;

	@Before
	public void setUp() {
		terminal = POSTerminal.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void listsDevicesAndFindsThemUnderBothNames() {
		String[] devices = terminal.listDevices();
		assertEquals(13, devices.length);
		assertTrue(terminal.isDeviceExist("meltatia.device.printer"));
		assertTrue(terminal.isDeviceExist("com.meltatia.device.printer"));
		assertFalse(terminal.isDeviceExist("meltatia.device.scanner"));
	}

	@Test
	public void msrIsAbsentOnlyWhenThePropertySaysNone() {
		assertTrue(terminal.isDeviceExist("meltatia.device.msr"));
		SystemProperties.set("persist.wp.hw.msr", "none");
		assertFalse(terminal.isDeviceExist("meltatia.device.msr"));
		assertFalse(terminal.isDeviceExist("com.meltatia.device.msr"));
		SystemProperties.set("persist.wp.hw.msr", "uart");
		assertTrue(terminal.isDeviceExist("com.meltatia.device.msr"));
	}

	@Test
	public void getDeviceGivesThePrinterSingletonUnderEveryForm() {
		Device printer = terminal.getDevice("meltatia.device.printer");
		assertTrue(printer instanceof com.meltatia.printer.PrinterDevice);
		assertSame(printer, terminal.getDevice("com.meltatia.device.printer"));
		assertSame(printer, terminal.getDevice("meltatia.device.printer", 0));
		assertNull(terminal.getDevice("meltatia.device.scanner"));
		// a device whose classes this SDK does not hold
		assertNull(terminal.getDevice("meltatia.device.msr"));
	}

	@Test
	public void getDeviceSpecLoadsThePrinterSpec() {
		assertTrue(terminal.getDeviceSpec("meltatia.device.printer") instanceof PrinterDeviceSpecImpl);
		assertNull(terminal.getDeviceSpec("meltatia.device.led"));
		assertNull(terminal.getDeviceSpec("meltatia.device.scanner"));
	}
}
