package com.meltatia;

/**
 * What the terminal is: its maker, model, versions and identifiers.
 */
public interface TerminalSpec {

	String getManufacturer();

	String getModel();

	String getOSVersion();

	String getAPILevel();

	String getSerialNumber();

	String getUniqueCode();

	String getFLashID();

	String getHardwareVersion();

	String getModuleVersion();

	String getIFMVersion();

	String getPCDVersion();

	String getEMVLevel2();

	String getEMVLevel2CheckSum();

	String getEMVLevel1ContactID();

	String getEMVLevel1ContactlessID();

	String getPCIID();

	String getPCIVersion();

	/** The daily reboot time, or "Default" when none is set. */
	String getSelfRebootTime();

	/** Sets the daily reboot time through the system-manager service; not on the main thread. */
	boolean setSelfRebootTime(int hour, int minute, int second);
}
