/*
 * Stand-in for the usage counter service. A per-app energy meter is a device-level engine, so this
 * plain service only hands out per-uid energy readings (joules) that a run or a test feeds it with
 * setReading / clearReadings. Its binder is the ICounterService itself: cast the IBinder given to
 * onServiceConnected.
 */
package com.melnolia.powerbooster.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.melnolia.powerbooster.AppPowerUsage.service.UidInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class CounterService extends Service {
    /** Mask under which no uid is filtered out. */
    private static final int NO_UID_MASK = 0;

    private static final Map<Integer, Double> sReadings = new TreeMap<Integer, Double>();

    private final CounterBinder mBinder = new CounterBinder();

    public static void setReading(int uid, double energy) {
        synchronized (sReadings) {
            sReadings.put(uid, energy);
        }
    }

    public static void clearReadings() {
        synchronized (sReadings) {
            sReadings.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class CounterBinder extends Binder implements ICounterService {
        @Override
        public int getNoUidMask() throws RemoteException {
            return NO_UID_MASK;
        }

        /**
         * One UidInfo (uid, totalEnergy) per reading, serialized as a UidInfo[]; an empty array
         * when there are none. The mode and mask are accepted as given: nothing is filtered.
         */
        @Override
        public byte[] getUidInfo(int mode, int mask) throws RemoteException {
            ArrayList<UidInfo> entries = new ArrayList<UidInfo>();
            synchronized (sReadings) {
                for (Map.Entry<Integer, Double> reading : sReadings.entrySet()) {
                    entries.add(new UidInfo(reading.getKey(), reading.getValue()));
                }
            }
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(entries.toArray(new UidInfo[entries.size()]));
                oos.close();
                return baos.toByteArray();
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        }
    }
}
