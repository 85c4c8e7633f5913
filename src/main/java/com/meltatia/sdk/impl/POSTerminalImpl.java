/*
 * Maps device names to SDK device and device-spec objects by reflection, and reports which devices
 * the terminal offers. Two static maps, filled once when the class loads, hold an implementation
 * class name for each device name. getDevice loads that class and calls its static getInstance
 * method, while getDeviceSpec creates the spec class through its no-argument constructor.
 * listDevices and isDeviceExist answer from fixed name arrays rather than from the maps, so the
 * three can disagree on which names are valid. getTerminalSpec and the static getAndoridContext
 * both read the static androidContext field inherited from POSTerminal.
 */
package com.meltatia.sdk.impl;

import android.content.Context;

import com.meltatia.Device;
import com.meltatia.DeviceSpec;
import com.meltatia.POSTerminal;
import com.meltatia.TerminalSpec;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.SystemUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class POSTerminalImpl extends POSTerminal {
    
    /**
     * This is only the initial capacity of both maps. devicesMap ends up with 28 entries and
     * deviceSpecsMap with 24, and HashMap grows past 12 as entries are added.
     */
    private static final int DEVICES_MAP_DEFALUT_SIZE = 12;
    
    /**
     * Maps each device name to the fully qualified class name of its Device implementation, and
     * both getDevice overloads read it. The class names are plain strings, so a renamed or missing
     * class is only noticed when Class.forName fails inside getDevice.
     */
    private static final Map<String, String> devicesMap;
    
    /**
     * Maps each device name to the class name of its DeviceSpec implementation. It has no
     * signature or advancepinpad keys, so getDeviceSpec returns null for those names even though
     * getDevice resolves them.
     */
    private static final Map<String, String> deviceSpecsMap;
    
    private static final String TAG = POSTerminal.class.getSimpleName();
    
    static {
        // Every device is registered under both the "meltatia.device." and the
        // "com.meltatia.device." name, so either spelling resolves to the same class. A new device
        // needs both keys here.
        devicesMap = new HashMap<String, String>(DEVICES_MAP_DEFALUT_SIZE);
        devicesMap.put("meltatia.device.cashdrawer", "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceImpl");
        devicesMap.put("meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceImpl");
        devicesMap.put("meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceImpl");
        devicesMap.put("meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceImpl");
        devicesMap.put("meltatia.device.pinpad", "com.meltatia.sdk.pinpad.impl.PINPadDeviceImpl");
        devicesMap.put("meltatia.device.printer", "com.meltatia.sdk.printer.impl.PrinterDeviceImpl");
        devicesMap.put("meltatia.device.rfcardreader", "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl");
        devicesMap.put("meltatia.device.secondarydisplay", "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceImpl");
        devicesMap.put("meltatia.device.serialport", "com.meltatia.sdk.serialport.impl.SerialPortDeviceImpl");
        devicesMap.put("meltatia.device.smartcardreader", "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceImpl");
        devicesMap.put("meltatia.device.fingerprint", "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceImpl");
        devicesMap.put("meltatia.device.signature", "com.meltatia.sdk.signature.impl.SignatureDeviceImpl");
        devicesMap.put("meltatia.device.advancepinpad","com.meltatia.sdk.advancepinpad.impl.AdvancePINPadDeviceImpl");
        devicesMap.put("meltatia.device.usbext", "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceImpl");
        
        devicesMap.put("com.meltatia.device.cashdrawer", "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceImpl");
        devicesMap.put("com.meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceImpl");
        devicesMap.put("com.meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceImpl");
        devicesMap.put("com.meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceImpl");
        devicesMap.put("com.meltatia.device.pinpad", "com.meltatia.sdk.pinpad.impl.PINPadDeviceImpl");
        devicesMap.put("com.meltatia.device.printer", "com.meltatia.sdk.printer.impl.PrinterDeviceImpl");
        devicesMap.put("com.meltatia.device.rfcardreader", "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl");
        devicesMap.put("com.meltatia.device.secondarydisplay", "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceImpl");
        devicesMap.put("com.meltatia.device.serialport", "com.meltatia.sdk.serialport.impl.SerialPortDeviceImpl");
        devicesMap.put("com.meltatia.device.smartcardreader", "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceImpl");
        devicesMap.put("com.meltatia.device.fingerprint", "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceImpl");
        devicesMap.put("com.meltatia.device.signature", "com.meltatia.sdk.signature.impl.SignatureDeviceImpl");
        devicesMap.put("com.meltatia.device.advancepinpad","com.meltatia.sdk.advancepinpad.impl.AdvancePINPadDeviceImpl");
        devicesMap.put("com.meltatia.device.usbext", "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceImpl");
        
        deviceSpecsMap = new HashMap<String, String>(DEVICES_MAP_DEFALUT_SIZE);
        deviceSpecsMap.put("meltatia.device.cashdrawer", "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.usbext", "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.pinpad", "com.meltatia.sdk.pinpad.impl.PINPadDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.printer", "com.meltatia.sdk.printer.impl.PrinterDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.rfcardreader", "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.secondarydisplay", "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.serialport", "com.meltatia.sdk.serialport.impl.SerialPortDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.smartcardreader", "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceSpecImpl");
        deviceSpecsMap.put("meltatia.device.fingerprint", "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceSpecImpl");
        
        deviceSpecsMap.put("com.meltatia.device.cashdrawer", "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.pinpad", "com.meltatia.sdk.pinpad.impl.PINPadDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.printer", "com.meltatia.sdk.printer.impl.PrinterDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.rfcardreader", "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.secondarydisplay", "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.serialport", "com.meltatia.sdk.serialport.impl.SerialPortDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.smartcardreader", "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.fingerprint", "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceSpecImpl");
        deviceSpecsMap.put("com.meltatia.device.usbext", "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceSpecImpl");
    }
	
	@Override
	public TerminalSpec getTerminalSpec() {
		Debug.debug("<<<<< POSTerminalImpl getTerminalSpec");
		// A new TerminalSpecImpl is built on each call around the shared static androidContext, so
		// every caller's spec object uses the same Context.
		TerminalSpec terminalSpec = new TerminalSpecImpl(androidContext);
		Debug.debug(" POSTerminalImpl getTerminalSpec>>>>>");
		return terminalSpec;
	}

	@Override
	public String[] listDevices() {
		Debug.debug("<<<<< POSTerminalImpl listDevices");
		// Only the short "meltatia.device." names are returned, although isDeviceExist and the
		// maps also accept the "com." forms. A listed name with no devicesMap entry still makes
		// getDevice return null.
		String[] arryDevice = new String[] { "meltatia.device.cashdrawer",
				"meltatia.device.hsm", "meltatia.device.idcardreader",
				"meltatia.device.led", "meltatia.device.msr",
				"meltatia.device.pinpad", "meltatia.device.printer",
				"meltatia.device.rfcardreader",
				"meltatia.device.secondarydisplay",
				"meltatia.device.serialport",
				"meltatia.device.smartcardreader",
				"meltatia.device.fingerprint",
				"meltatia.device.usbext" };
		Debug.debug(" POSTerminalImpl listDevices>>>>>");
		// signature and advancepinpad are absent from this array, so isDeviceExist reports false
		// for them while getDevice still returns an instance.
		return arryDevice;
	}

	@Override
	public boolean isDeviceExist(String deviceName) {
		Debug.debug("<<<<< POSTerminalImpl isDeviceExist");
		boolean hasExist = false;
		// The first pass checks the short names from listDevices and the second pass checks the
		// "com." forms. A match in either pass sets hasExist.
		for (String mDeviceName : listDevices()) {
			// deviceName must not be null, because equals is called on it directly and a null name
			// throws NullPointerException.
			if (deviceName.equals(mDeviceName)) {
				hasExist = true;
				break;
			}
		}
		String[] arryDevice = new String[] { "com.meltatia.device.cashdrawer",
				"com.meltatia.device.hsm", "com.meltatia.device.idcardreader",
				"com.meltatia.device.led", "com.meltatia.device.msr",
				"com.meltatia.device.pinpad", "com.meltatia.device.printer",
				"com.meltatia.device.rfcardreader",
				"com.meltatia.device.secondarydisplay",
				"com.meltatia.device.serialport",
				"com.meltatia.device.smartcardreader",
				"com.meltatia.device.fingerprint",
				"com.meltatia.device.usbext" };
		for (String mDeviceName : arryDevice) {
			if (deviceName.equals(mDeviceName)) {
				hasExist = true;
				break;
			}
		}
		
		// For MSR the property alone decides, overriding both passes. A value of "none" gives
		// false, while an absent property (null) or any other value gives true.
		if(deviceName.equals("meltatia.device.msr") || deviceName.equals("com.meltatia.device.msr")){
			String hwDevice = SystemUtil.getProperty("persist.wp.hw.msr");
			if (hwDevice!= null && hwDevice.equals("none")) {
				hasExist = false;
			}else {
				hasExist = true;
			}
		}
		Debug.debug(" POSTerminalImpl isDeviceExist deviceName = " + deviceName
				+ ", hasExist = " + hasExist + ">>>>>");
		return hasExist;
	}

	@Override
	public Device getDevice(String deviceName) {
	    Debug.debug("MeltaTia SDK release version is cloudpossdkV1.6.1.5");
		Debug.debug("<<<<< POSTerminalImpl getDevice" + deviceName);
		Device device = null;
		// The lookup uses the exact string, so the name must match a key's case and prefix. An
		// unknown name skips reflection and returns null.
		String deviceImplClassName = devicesMap.get(deviceName);
		if (deviceImplClassName != null) {
			try {
				Class<?> deviceImpl = Class.forName(deviceImplClassName);
				// The implementation class must declare a public no-argument getInstance method.
				// Invoking it with a null receiver works only because that method is static.
				Method method = deviceImpl.getMethod("getInstance");
				device = (Device) method.invoke(null);
			} catch (Exception e) {
				Debug.debug(e.getMessage());
			}
		}
		Debug.debug(" POSTerminalImpl getDevice>>>>>");
		return device;
	}

	@Override
	public Device getDevice(String deviceName, int logicalID) {
		Debug.debug("MeltaTia SDK release version is cloudpossdkV1.6.1.5");
		Debug.debug("<<<<< POSTerminalImpl getDevice = " + deviceName
				+ ",  logicalID = " + logicalID);
		Device device = null;
		String deviceImplClassName = devicesMap.get(deviceName);
		if (deviceImplClassName != null) {
			try {
				Class<?> deviceImpl = Class.forName(deviceImplClassName);
				// The parameter type must be exactly the primitive int, so a getInstance(Integer)
				// overload would not be found. logicalID is boxed for invoke and unboxed when the
				// method runs.
				Method method = deviceImpl.getMethod("getInstance", int.class);
				device = (Device) method.invoke(null, logicalID);
			} catch (Exception e) {
				Debug.debug(e.getMessage());
			}
		}
		Debug.debug("POSTerminalImpl getDevice >>>>>");
		return device;
	}

	@Override
	public DeviceSpec getDeviceSpec(String deviceName) {
		Debug.debug("<<<<<POSTerminalImpl getDeviceSpec");
		DeviceSpec deviceSpec = null;
		String deviceSpecImplClassName = deviceSpecsMap.get(deviceName);
		if (deviceSpecImplClassName != null) {
			try {
				Class<?> deviceSpecImpl = Class.forName(deviceSpecImplClassName);
				// newInstance needs an accessible no-argument constructor and builds a fresh spec
				// object on every call. getDevice instead leaves instance handling to each class's
				// getInstance.
				deviceSpec = (DeviceSpec) deviceSpecImpl.newInstance();
			} catch (Exception e) {
				Debug.debug(e.getMessage());
			}
		}
		Debug.debug(" POSTerminalImpl getDeviceSpec>>>>>");
		return deviceSpec;
	}
	
	/**
	 * Static accessor that lets code without a POSTerminal reference reach the same Context that
	 * getTerminalSpec passes on.
	 */
	public static Context getAndoridContext(){
		return androidContext;
	}
}
