/*
 * Reports terminal identity and firmware details, mostly from Android system properties and build
 * fields, and sets a daily self-reboot time through a bound remote service. getUniqueCode and
 * getFLashID use the hardware security module through HSMInterface. Each opens the module only if
 * it is closed and closes it afterwards only in that case, so a module the caller opened stays
 * open. setSelfRebootTime binds to an external system-manager service and blocks on a semaphore
 * until onServiceConnected stores the service proxy and releases a permit. It then calls the
 * service and unbinds.
 */
package com.meltatia.sdk.impl;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.meltatia.TerminalSpec;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.jniinterface.SDKConstant;
import com.meltatia.sdk.common.SystemProperties;
import com.meltatia.sdk.util.ByteConvertStringUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.StringUtility;
import com.meltatia.sdk.util.SystemUtil;
import com.wizarpos.wizarviewagentassistant.aidl.ISystemManagerService;

import java.util.concurrent.Semaphore;

public class TerminalSpecImpl implements TerminalSpec {
    private static final String TAG = TerminalSpec.class.getSimpleName();
    
    /**
     * May be null, in which case getUniqueCode skips its provider lookup. setSelfRebootTime and
     * checkSdkServer need it to look up and bind the service.
     */
    private Context mContext;
    /**
     * Created on the first setSelfRebootTime call and reused for later calls.
     */
    private ISystemManagerServiceConnection serviceConnection;
	       
    public TerminalSpecImpl(Context mContext){
        this.mContext = mContext;
    }

	@Override
	public String getManufacturer() {
		Debug.debug("<<<<< TerminalSpecImpl manufacturer");
		String manufacturer = SDKConstant.getManufacturer();
		Debug.debug(" TerminalSpecImpl getManufacturer=" + manufacturer
				+ " >>>>>");
		return manufacturer;
	}

	@Override
	public String getModel() {
		Debug.debug("<<<<< TerminalSpecImpl getModel");
		// Example: a property of " q2 pro " becomes "q2 pro" after trim, then "q2_pro" after
		// replace, then "Q2_PRO" after upper-casing.
		String model = SystemProperties.getSystemPropertie("ro.product.model").trim();
		model=model.replace(" ", "_");
		model=model.toUpperCase();
		Debug.debug(" TerminalSpecImpl getModel=" + model + ">>>>>");
		return model;
	}

	@Override
	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	@Override
	public String getAPILevel() {
		return "1.0";
	}

	@Override
	public String getSerialNumber() {
		Debug.debug("<<<<< TerminalSpecImpl getSerialNumber");

		// When the SystemUtil logo check is true, a custom serial is returned instead of
		// android.os.Build.SERIAL. getUniqueCode branches on the same check.
		if (SystemUtil.isLogoAisino()) {
			return SystemUtil.getCustomSN();
		} else {
			Debug.debug("TerminalSpecImpl getSerialNumber >>>>>");
			return android.os.Build.SERIAL;
		}
	}

	@Override
	public String getUniqueCode() {
		Debug.debug("<<<<<TerminalSpecImpl getUniqueCode");
		// Remembers whether the module was already open, so the finally block closes it only if
		// this method opened it.
		boolean hasOpened = HSMInterface.isOpened();
		String uniqueCode = null;
		boolean isKeyExist;
		try {
			if (!hasOpened) {
				HSMInterface.open();
			}

			// If the key at (0, 0) is missing, no unique code is reported. The return still runs
			// the finally block first, so the module is closed as usual.
			isKeyExist = HSMInterface.isKeyExist(0, 0);
			if (!isKeyExist) {
				return uniqueCode;
			}

		} catch (NoSuchMethodException e) {
			Debug.debug(e.getMessage());
			return null;
		} finally {
			if (!hasOpened) {
				HSMInterface.close();
			}
		}

		// The result is a fixed eight-digit prefix followed by a serial, and the logo check picks
		// the prefix. When the check is false and there is no Context, uniqueCode stays null.
		if (SystemUtil.isLogoAisino()) {
			uniqueCode = "00001404" + SystemUtil.getCustomSN();
		} else if(mContext != null){
			String factorySN = null;
			Cursor cursor = null;
			try {
				Uri uri = Uri.parse("content://com.com.meltatia.terminal.provider/query");
				ContentResolver cr = mContext.getContentResolver();
				
				String where = "packageName=?";
		        String selectionArgs[] = { mContext.getPackageName() };
		        String returnCol[] = {"sn"};

				// Only the sn column of the first row is read, filtered to this app's package
				// name. A null cursor, an empty result or any exception leaves factorySN null.
				cursor = cr.query(uri, returnCol, where, selectionArgs, null);
				if (cursor != null && cursor.moveToNext()) {
				    factorySN = cursor.getString(0);
				    Log.d(TAG, String.format("find SN : %s", factorySN));
				}
			}catch (Exception e) {
				Log.e(TAG, "find sn failed:"+e.getMessage());
			}finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Example: a provider serial of ABC123 gives 00001604ABC123. Without a provider value,
			// Build.SERIAL is appended instead.
			uniqueCode = "00001604" + (factorySN != null ? factorySN :  android.os.Build.SERIAL);
		}
		
		Debug.debug(" TerminalSpecImpl getUniqueCode>>>>>");
		return uniqueCode;
	}

	@Override
	public String getFLashID() {
		Debug.debug("<<<<<TerminalSpecImpl getFLashID");
		String flashID = null;
		// This buffer is handed to getFlashID, and a positive return is taken as the number of
		// bytes written. Only that many leading bytes are copied into temp and hex-encoded, so a
		// return of 8 yields a string built from 8 bytes.
		byte flashIDBuffer[] = new byte[32];
		int result = 0;
		boolean isNeedCloseHardwareSecurityMoudle = false;
		try {
			if (!HSMInterface.isOpened()) {
				result = HSMInterface.open();
				isNeedCloseHardwareSecurityMoudle = true;
			}
			// result is still 0 when the module was already open, so that case also passes this
			// check.
			if (result >= 0) {
				result = HSMInterface.getFlashID(flashIDBuffer);
				if (result > 0) {
					byte[] temp = new byte[result];
					System.arraycopy(flashIDBuffer, 0, temp, 0, result);
					flashID = ByteConvertStringUtil.bytesToHexString(temp, true);
					Log.d(TAG, "flashID = " + flashID);
				}
			} else {
				Log.e(TAG, "Open Hardware Security Moudle failed!");
			}

		} catch (NoSuchMethodException e) {
			Debug.debug(e.getMessage());
			Log.e(TAG, "getFlashID method that does not exist in system!");
		} finally {
			if (isNeedCloseHardwareSecurityMoudle) {
				HSMInterface.close();
			}
		}
		Debug.debug(" TerminalSpecImpl getFLashID>>>>>");
		return flashID;
	}

	@Override
	public String getHardwareVersion() {
		return "1.0";
	}

	@Override
	public String getModuleVersion() {
		return null;
	}

	@Override
	public String getIFMVersion() {
		return SystemUtil.getProperty("ro.wp.ifm.id");
	}

	@Override
	public String getPCDVersion() {
		return SystemUtil.getProperty("ro.wp.pcd.id");
	}

	@Override
	public String getEMVLevel2() {
		return SystemUtil.getProperty("ro.wp.emvkernel.ver");
	}

	@Override
	public String getEMVLevel2CheckSum() {
		return SystemUtil.getProperty("ro.wp.emvkernel.checksum");
	}

	@Override
	public String getEMVLevel1ContactID() {
		return SystemUtil.getProperty("ro.wp.emvlevel1.contact.id");
	}

	@Override
	public String getEMVLevel1ContactlessID() {
		return SystemUtil.getProperty("ro.wp.emvlevel1.contactless.id");
	}
	@Override
	public String getPCIID() {
		return SystemUtil.getProperty("ro.wp.pci.id");
	}

	@Override
	public String getPCIVersion() {
		return SystemUtil.getProperty("ro.wp.pci.ver");
	}

	private ISystemManagerService systemManagerService = null;
	private final String PACKAGE_NAME = "com.wizarpos.wizarviewagentassistant";
    private final String CLASS_NAME = "com.wizarpos.wizarviewagentassistant.SilenceService";
    /**
     * Starts with no permits, so the acquire in setSelfRebootTime blocks until onServiceConnected
     * releases one.
     */
    final Semaphore semaphore = new Semaphore(0);
    
    @Override
	public String getSelfRebootTime() {
    	Debug.debug("<<<<<TerminalSpecImpl getSelfRebootTime");
    	String rebootTime = SystemUtil.getProperty("persist.wp.reboot.time.day");
    	// An unset or empty property is reported as the string "Default" rather than null or
    	// empty.
    	if(StringUtility.isEmpty(rebootTime)) {
    		rebootTime = "Default";
    	}
    	Debug.debug("TerminalSpecImpl getSelfRebootTime = " + rebootTime + ">>>>>");
		return rebootTime;
	}
    
    @Override
	public boolean setSelfRebootTime(int hour, int minute, int second) {
    	Debug.debug("<<<<<TerminalSpecImpl setSelfRebootTime");
    	// The wait below lasts until onServiceConnected runs, and Android delivers
    	// ServiceConnection callbacks on the main thread. Waiting on that thread would therefore
    	// never end, so callers must use a worker thread.
    	if(Looper.myLooper() == Looper.getMainLooper()) {
    		throw new RuntimeException("The exception that is thrown when an application attempts to perform a Time-consuming operation on its main thread.");
    	}
    	
    	boolean setRebootResult = false;
    	
    	// Only values above these bounds are rejected here. For example, (25, 0, 0) or (8, 60, 0)
    	// returns false without touching the service.
    	if(hour > 24 || minute > 59 || second > 59) {
    		Debug.debug(" TerminalSpecImpl setSelfRebootTime Parameter error");
    		Debug.debug(" TerminalSpecImpl setSelfRebootTime= " + setRebootResult + ">>>>>");
    		return setRebootResult;
    	}
    	
		boolean serverAvailable = checkSdkServer();
		
		if(serverAvailable) {
			Intent intent = new Intent();
			intent.setClassName(PACKAGE_NAME, CLASS_NAME);
	        // One connection object is reused across calls. Each call binds it and, once the
	        // service has answered, unbinds it, so the next call is connected afresh.
	        if(serviceConnection == null){
	        	serviceConnection = new ISystemManagerServiceConnection();
	        }
	        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	        try {
				// wait until the service is connected
				semaphore.acquire();
			} catch (InterruptedException e) {
				Debug.debug("com.wizarpos.wizarviewagentassistant bind error");
			}
	        // This point is also reached after an interrupted wait, and it returns false when no
	        // proxy has been stored.
	        if(systemManagerService == null || serviceConnection == null){
	            Debug.debug(" TerminalSpecImpl setSelfRebootTime= " + setRebootResult + ">>>>>");
	            return setRebootResult; 
	        }
	        try {
	        	setRebootResult = systemManagerService.setRebootTimeByEveryDay(hour, minute, second);
	        } catch (RemoteException e) {
	        	Debug.debug(e.getMessage());
	        }
	        mContext.unbindService(serviceConnection);
		}else {
			Debug.debug("com.wizarpos.wizarviewagentassistant not find");
		}
		
		Debug.debug(" TerminalSpecImpl setSelfRebootTime= " + setRebootResult + ">>>>>");
		return setRebootResult;
	}

    private class ISystemManagerServiceConnection implements ServiceConnection{
        @Override
        public void onServiceConnected (ComponentName name, IBinder service){
        	try {
				Debug.debug("<<<<<ISystemManagerService onServiceConnected + service="
						+ service.getInterfaceDescriptor());
				// The proxy is stored before the permit is released, so the waiting thread finds
				// it set as soon as acquire returns.
				systemManagerService = ISystemManagerService.Stub.asInterface(service);
				semaphore.release();// servcie connect success.
				Debug.debug("ISystemManagerService onServiceConnected = " + service + ">>>>>");
			} catch (Exception e) {
				Debug.debug(e.toString());
			}
        }

        @Override
        public void onServiceDisconnected (ComponentName name){
        	Debug.debug("<<<<<ISystemManagerService onServiceDisconnected");
        }
    }
    
    private boolean checkSdkServer() {
    	boolean available = true;
    	
    	int appVersionCodeFromAPP = SystemUtil.getAPPVersionCodeFromAPP(mContext, PACKAGE_NAME);
        // An installed version code below 294 counts as unavailable, and setSelfRebootTime then
        // returns false without binding.
        if(appVersionCodeFromAPP < 294){ 
        	available = false;
        }
        
		return available;
	}
    
}
