/*
 * Gets a quick first location after activation, without keeping radios on. enable first looks at
 * the last-known GPS and network fixes, and if a recent, accurate one exists it posts it to the
 * handler as message 1 and stops. Otherwise it requests network and GPS updates on the handler's
 * looper and sets a 45-second wakeup alarm whose broadcast calls disable. An update better than
 * 100 m also ends listening; the update itself is not passed on here, so it reaches the service
 * only through other paths. A non-null mSender marks an active session.
 */
package com.intel.aware.source.poi.svc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Calendar;

public class PosListener implements LocationListener {
    /**
     * Built from the class name, so the alarm broadcast action is specific to this listener.
     */
    private static final String INTENT_ACTION = PosListener.class.getName() + ".scheduler";

    private final Context mCtx;
    private final LocationManager mLM;
    private final AlarmManager mAM;
    private final Handler mHandler;
    /**
     * Non-null exactly while a listening session has its receiver registered and its alarm set.
     */
    private PendingIntent mSender;

    /**
     * Registered with the handler, so the timeout runs on the handler's thread.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disable();
        }
    };

    public PosListener(Context ctx, Handler handler) {
        mCtx = ctx;
        mLM = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        mAM = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        mHandler = handler;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any fix under 100 m ends the session early, before the alarm fires.
        if (location.getAccuracy() < 100) {
            disable();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void enable() {
        enable(60); // check the last 60 seconds location by default
    }

    public synchronized void enable(final int ignoreTime) {
        // A second enable during an active session is ignored, so the alarm and receiver are
        // registered only once.
        if (mSender == null) {
            // a recent accurate last known location makes active listening unnecessary
            if (checkLastKnownLocation(ignoreTime)) {
                // No session was started here, so disable only removes location updates, which is
                // a harmless no-op.
                disable();
            } else {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(INTENT_ACTION);
                mCtx.registerReceiver(mReceiver, intentFilter, null, mHandler);

                Intent intent = new Intent(INTENT_ACTION);
                mSender = PendingIntent.getBroadcast(mCtx, 0, intent, 0);

                Calendar calendar = Calendar.getInstance();

                // stop listening after 45 seconds
                calendar.add(Calendar.SECOND, 45);
                // RTC_WAKEUP fires even while the device sleeps, so the session always ends about
                // 45 s after it starts.
                mAM.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mSender);

                // register the listener
                boolean isValid = false;
                if (mLM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, mHandler.getLooper());
                    isValid = true;
                }

                if (mLM.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, mHandler.getLooper());
                    isValid = true;
                }

                // With neither provider enabled there is nothing to wait for, so the alarm and
                // receiver are released at once.
                if (!isValid) {
                    disable();
                }
            }
        }
    }

    public synchronized void disable() {
        // disable the listener anyway
        mLM.removeUpdates(this);

        // The receiver is unregistered only when a session set mSender, which keeps every
        // unregister paired with a registration in enable.
        if (mSender != null) {
            mAM.cancel(mSender);
            mSender = null;

            mCtx.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Returns true and posts message 1 with the chosen fix. A GPS fix must be newer than now minus
     * ignoreTime seconds and under 100 m. A fresh network fix replaces it only if it is more
     * accurate. With no GPS fix, the network fix alone must be under 100 m. For example, with
     * ignoreTime 60, a 30 s-old 40 m GPS fix loses to a 10 s-old 25 m network fix.
     */
    private boolean checkLastKnownLocation(final int ignoreTime) {
        Location bestLoc = null;
        boolean result = true;

        // Fixes are compared by wall-clock time; with ignoreTime 60, only fixes from the last
        // minute qualify.
        Calendar timeThres = Calendar.getInstance();
        timeThres.add(Calendar.SECOND, -ignoreTime);

        Location locGps = mLM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (locGps != null) {
            if (locGps.getTime() > timeThres.getTimeInMillis() && locGps.getAccuracy() < 100) {
                bestLoc = locGps;
            }
        }

        Location locNet = mLM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (locNet != null) {
            if (locNet.getTime() > timeThres.getTimeInMillis()) {
                if (bestLoc != null) {
                    // Once GPS has qualified, a network fix needs only to beat its accuracy, not
                    // the 100 m limit.
                    if (locNet.getAccuracy() < bestLoc.getAccuracy()) {
                        bestLoc = locNet;
                    }
                } else {
                    if (locNet.getAccuracy() < 100) {
                        bestLoc = locNet;
                    }
                }
            }
        }

        if (bestLoc != null) {
            // PoiSource's MyHandler handles message 1 by treating it as a location update.
            mHandler.obtainMessage(1, bestLoc).sendToTarget();
        } else {
            result = false;
        }

        return result;
    }

}
