package com.melnolia.powerbooster.service;

import android.os.RemoteException;

/**
 * The usage counter as the app sees it. getUidInfo answers a Java-serialized UidInfo[] (one entry
 * per uid that has a reading); getNoUidMask gives the mask under which no uid is filtered out.
 */
public interface ICounterService {
    int getNoUidMask() throws RemoteException;

    /**
     * Pass getNoUidMask() as the mask to receive every uid with a reading.
     */
    byte[] getUidInfo(int mode, int mask) throws RemoteException;
}
