package com.meltatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;

import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.util.SystemUtil;
import com.meltatia.stubs.SystemManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TerminalSpecTest {

	/**
	 * Package of the system-manager app: the installed package whose version is checked, and the
	 * package of its SilenceService.
	 */
	private static final String MANAGER = "com.wizarpos.wizarviewagentassistant";

	private Application app;
	private TerminalSpec spec;

	/** The terminal provider: the row of a package holds its factory serial number. */
	public static class TerminalProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			if (args[0].equals(getContext().getPackageName())) {
				cursor.addRow(new Object[] { "FSN123" });
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		spec = POSTerminal.getInstance(app).getTerminalSpec();
		// HSMInterface keeps static state that can outlast a test, so each test starts with it
		// closed. SER42 is the Build serial that the expected codes end in.
		HSMInterface.close();
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER42");
	}

	@Test
	public void specReadsBuildAndProperties() {
		ShadowBuild.setManufacturer("MeltaTia");
		SystemProperties.set("ro.product.model", " q2 pro ");
		SystemProperties.set("ro.wp.ifm.id", "IFM-7");
		SystemProperties.set("ro.wp.pci.ver", "5.x");
		assertEquals("MeltaTia", spec.getManufacturer());
		// The model is trimmed, upper-cased, and its inner space becomes an underscore.
		assertEquals("Q2_PRO", spec.getModel());
		assertEquals(Build.VERSION.RELEASE, spec.getOSVersion());
		assertEquals("1.0", spec.getAPILevel());
		assertEquals("SER42", spec.getSerialNumber());
		assertEquals("IFM-7", spec.getIFMVersion());
		assertEquals("5.x", spec.getPCIVersion());
		// An unset EMV level 2 gives an empty string.
		assertEquals("", spec.getEMVLevel2());
		// With the logo property set to aisino, the serial number comes from the custom SN
		// property instead of Build.SERIAL.
		SystemProperties.set(SystemUtil.PROPERTY_LOGO, "aisino");
		SystemProperties.set(SystemUtil.PROPERTY_CUSTOM_SN, "CUS9");
		assertEquals("CUS9", spec.getSerialNumber());
	}

	@Test
	public void uniqueCodeNeedsKeyZeroAndFallsBackToTheBuildSerial() {
		// With key (0, 0) missing the unique code is null. With the key present it is 00001604
		// followed by the serial, and the HSM is left open or closed as it was found.
		assertNull(spec.getUniqueCode());
		SystemProperties.set(HSMInterface.PROPERTY_KEY00, "true");
		assertEquals("00001604SER42", spec.getUniqueCode());
		assertFalse("closed again, as it found it", HSMInterface.isOpened());
		HSMInterface.open();
		assertEquals("00001604SER42", spec.getUniqueCode());
		assertTrue("left open, as it found it", HSMInterface.isOpened());
		// Under the aisino logo the prefix becomes 00001404, and the custom SN replaces the Build
		// serial.
		SystemProperties.set(SystemUtil.PROPERTY_LOGO, "aisino");
		SystemProperties.set(SystemUtil.PROPERTY_CUSTOM_SN, "CUS9");
		assertEquals("00001404CUS9", spec.getUniqueCode());
	}

	@Test
	public void uniqueCodeTakesTheSerialFromTheTerminalProvider() {
		// Registers TerminalProvider under this authority; the unique code then ends in the
		// provider's FSN123 instead of SER42.
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.com.meltatia.terminal.provider";
		Robolectric.buildContentProvider(TerminalProvider.class).create(info);
		SystemProperties.set(HSMInterface.PROPERTY_KEY00, "true");
		assertEquals("00001604FSN123", spec.getUniqueCode());
	}

	@Test
	public void flashIdIsTheHexOfWhatTheHsmReturns() {
		assertNull(spec.getFLashID());
		SystemProperties.set(HSMInterface.PROPERTY_FLASH_ID, "0a1B2c");
		assertEquals("0A1B2C", spec.getFLashID());
		assertFalse(HSMInterface.isOpened());
		HSMInterface.open();
		assertEquals("read from an HSM already open", "0A1B2C", spec.getFLashID());
		assertTrue(HSMInterface.isOpened());
	}

	@Test
	public void selfRebootTimeIsSetThroughTheSystemManagerService() throws Exception {
		// Before anything is set, the reboot time reads as Default.
		assertEquals("Default", spec.getSelfRebootTime());
		installManager(294);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setClassName(MANAGER, MANAGER + ".SilenceService"),
				new ComponentName(MANAGER, MANAGER + ".SilenceService"), new SystemManagerService());
		assertTrue(setOnWorker(3, 30, 0));
		assertEquals("03:30:00", spec.getSelfRebootTime());
		assertTrue("unbound, so the next call is connected afresh",
				shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void selfRebootTimeRules() throws Exception {
		// Called on the test's own main thread, the setter throws a RuntimeException; every other
		// call goes through a worker.
		assertThrows(RuntimeException.class, () -> spec.setSelfRebootTime(3, 0, 0));
		// The setter returns false with no manager installed and with version 293. With 294 but no
		// service registered for the bind, hour 25, minute 60 and second 60 also give false.
		assertFalse("no system manager", setOnWorker(3, 0, 0));
		installManager(293);
		assertFalse("too old", setOnWorker(3, 0, 0));
		installManager(294);
		assertFalse(setOnWorker(25, 0, 0));
		assertFalse(setOnWorker(3, 60, 0));
		assertFalse(setOnWorker(3, 0, 60));
	}

	private void installManager(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = MANAGER;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private boolean setOnWorker(int hour, int minute, int second) throws Exception {
		return PrinterTestSupport.onWorker(() -> spec.setSelfRebootTime(hour, minute, second));
	}
}
