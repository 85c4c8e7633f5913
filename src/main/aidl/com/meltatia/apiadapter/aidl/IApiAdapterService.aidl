package com.meltatia.apiadapter.aidl;

// The adapter app's service, which drives the printer on the models that have one.
interface IApiAdapterService {
    void open(IBinder client);
    int close();
    void write(in byte[] data, int length);
    // 0 when paper is present.
    int queryStatus();
}
