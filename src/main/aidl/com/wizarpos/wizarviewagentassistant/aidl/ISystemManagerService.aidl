package com.wizarpos.wizarviewagentassistant.aidl;

// The system-manager app's service.
interface ISystemManagerService {
    boolean setRebootTimeByEveryDay(int hour, int minute, int second);
}
