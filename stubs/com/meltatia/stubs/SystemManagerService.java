/*
 * Stand-in for the system-manager app's service (another app). It takes the daily reboot time and
 * stores it as the system property persist.wp.reboot.time.day, which getSelfRebootTime reads.
 */
package com.meltatia.stubs;

import android.os.SystemProperties;

import com.wizarpos.wizarviewagentassistant.aidl.ISystemManagerService;

public class SystemManagerService extends ISystemManagerService.Stub {

	@Override
	public boolean setRebootTimeByEveryDay(int hour, int minute, int second) {
		SystemProperties.set("persist.wp.reboot.time.day",
				String.format("%02d:%02d:%02d", hour, minute, second));
		return true;
	}
}
