/*
 * Android service that publishes point-of-interest context for each active dataset.
 * activateContext parses the POI list from the subscription options. The first dataset starts the
 * shared machinery: accessor, handler thread, source subscription, passive location updates and an
 * initial-fix helper. Each dataset then gets a MyPublisher. Location fixes arrive on the handler
 * thread, are throttled and filtered, and every publisher updates its POIs and publishes JSON
 * holding the ids it is inside and any enter or leave events. deactivateContext stops and removes
 * a publisher; removing the last one tears the shared machinery down. The locks are always taken
 * in the order this, then mDataSets.
 */
package com.intel.aware.source.poi.svc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.intel.aware.source.poi.svc.utils.Utils;
import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiSource extends SourceAccessService implements LocationListener {
    /**
     * Keyed by Utils.dataSet2string of the dataset; the service counts as initialized exactly
     * while this map is non-empty.
     */
    private final Map<String, MyPublisher> mDataSets = new HashMap<String, MyPublisher>();

    private Accessor mAccessor;
    private LocationManager mLM;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private CacWrapper mCacWrapper;
    private PosListener mInitPosListener;

    /**
     * Starts at 0, so the first fix always passes the one-second throttle.
     */
    private long mLastTimestamp;

    private BroadcastReceiver mCACDeadReceiver;

    public PoiSource() {

    }

    @Override
    public boolean activateContext(final SubscriptionTuplet subscriptionTuplet,
                                   final DataSetIdent dataSetIdent, final SourcePublisher sourcePublisher)
            throws CFException {
        boolean result = false;

        Log.v("PoiSource", "activateContext - " + Utils.dataSet2string(dataSetIdent) + " - " + subscriptionTuplet.options);

        // check the options is valid or not
        List<POI> pois;
        // Bad options return false before any lock or state is touched.
        try {
            JSONObject jobj = new JSONObject(subscriptionTuplet.options);
            pois = POI.fromJSONArray(jobj.getJSONArray("poi"));
        } catch (JSONException e) {
            Log.e("PoiSource", "Invalid arguments: " + subscriptionTuplet.options);
            return result;
        }

        synchronized(this) {
            // initialize this plugIn if needed
            if ((mDataSets.size() == 0 ) && !initializeLocked()) {
                Log.e("PoiSource", "Failed to initialize source");
            } else {
                // add the POIs mapping to it's dataset
                synchronized (mDataSets) {
                    // A second activation with the same key replaces the earlier publisher in the
                    // map.
                    mDataSets.put(Utils.dataSet2string(dataSetIdent), new MyPublisher(dataSetIdent, sourcePublisher, pois));
                }
                // Each activation asks for a fresh initial fix; enable does nothing while a
                // previous request is still listening.
                if (mInitPosListener != null) {
                    mInitPosListener.enable();
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean deactivateContext(DataSetIdent dataSetIdent) throws CFException {
        Log.v("PoiSource", "deactivateContext - " + Utils.dataSet2string(dataSetIdent));
        synchronized(this) {
            // remove the POIs mapping to it's dataset
            synchronized (mDataSets) {
                MyPublisher p = mDataSets.remove(Utils.dataSet2string(dataSetIdent));
                if (p != null) {
                    // Sets the stop flag so that a publisher loop running on the handler thread
                    // exits early instead of publishing for a removed dataset.
                    p.shouldStop();
                } else {
                    Log.e("PoiSource", "Deactivate " + Utils.dataSet2string(dataSetIdent) + " not exit!");
                }
            }
            // cleaup the plugIn if we don't have any subscription
            if (mDataSets.size() == 0) {
                cleanupLocked();
            }
            return true;
        }
    }

    @Override
    public void init(SourceEngineAccess sourceEngineAccess) {
        // Registers at most once; the receiver kills this process when the service's disconnect
        // broadcast arrives, dropping every subscription at once.
        if (mCACDeadReceiver == null) {
            mCACDeadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.intel.context.service.SERVICE_DICONNECTED".equals(intent.getAction())) {
                        Log.d("PoiSource", "Force to cleanup!!");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            };
            IntentFilter filter = new IntentFilter("com.intel.context.service.SERVICE_DICONNECTED");
            getApplicationContext().registerReceiver(mCACDeadReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (mCACDeadReceiver != null) {
            getApplicationContext().unregisterReceiver(mCACDeadReceiver);
            mCACDeadReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void updateContext() {}

    private boolean initializeLocked() {
        // Releases anything left from an earlier run, so every field starts null.
        cleanupLocked();

        try {
            mAccessor = new Accessor(getApplicationContext());
        } catch (CFException e) {
            e.printStackTrace();
            // Each failure path cleans up, so a partial start does not leave a thread,
            // subscription or accessor behind.
            cleanupLocked();
            return false;
        }

        // create the handler thread of PoiSource
        mHandlerThread = new HandlerThread("PoiSource", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();

        // create a CacWrapper to wrapper the reader mode
        // tell CAC that I am reader
        CacWrapper wrapper = new CacWrapper(mAccessor, "com.intel.aware.location") {
            @Override
            public void itemReceived(Item item) {
            }
        };

        try {
            // subscribe blocks this thread until the status callback; a false result aborts
            // initialization.
            if (!wrapper.subscribe("{\"mode\":1}")) {
                cleanupLocked();
                return false;
            }
        } catch (CFException e) {
            e.printStackTrace();
            cleanupLocked();
            return false;
        }

        mCacWrapper = wrapper;

        // use the init location source to improve the performance
        Looper looper = mHandlerThread.getLooper();
        // Thrown after the subscription and thread are already set up; the caller gets no cleanup
        // for this path.
        if (looper == null) {
            throw new RuntimeException();
        }

        mHandler = new MyHandler(looper, this);

        mLM = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Fixes are delivered on the handler thread's looper, the same one MyHandler uses, so
        // onLocationChanged never runs on two threads at once from these sources. The passive
        // provider also delivers fixes that other listeners request, including PosListener's
        // network and GPS requests.
        mLM.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this, looper);
        mInitPosListener = new PosListener(getApplicationContext(), mHandler);

        return true;
    }

    /**
     * Teardown runs in reverse dependency order: location listeners first, then the unsubscribe,
     * which still needs mAccessor, then the thread, and the accessor last. Each step checks for
     * null, so it is safe on a partially started state.
     */
    private void cleanupLocked() {
        if (mInitPosListener != null) {
            mInitPosListener.disable();
            mInitPosListener = null;
        }

        if (mLM != null) {
            mLM.removeUpdates(this);
            mLM = null;
        }

        if (mCacWrapper != null) {
            try {
                // Blocks until the unsubscribe status callback arrives.
                mCacWrapper.unsubscribe();
            } catch (CFException e) {
                e.printStackTrace();
            }

            mCacWrapper = null;
        }

        if (mHandlerThread != null) {
            // join waits for the looper to finish, so no location callback runs after cleanup
            // returns.
            mHandlerThread.quit();
            try {
                mHandlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mHandlerThread = null;
        }

        if (mAccessor != null) {
            mAccessor.disconnect();
            mAccessor = null;
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        Log.v("PoiSource", Utils.formatLocation(location));

        // skip updates less than a second apart and fixes with poor accuracy
        if (((location.getTime() - mLastTimestamp) >= 1000)
                && !(location.getAccuracy() > 100)) {
            // The timestamp advances only for accepted fixes. For example, with the last accepted
            // fix at 10000 ms, a fix at 10800 is dropped and one at 11000 passes. An accuracy of
            // exactly 100 m passes; a fix with an earlier time than the last accepted one is
            // dropped.
            mLastTimestamp = location.getTime();

            ArrayList<MyPublisher> publishers;
            synchronized(mDataSets) {
                // Copied under the lock so that publishing runs without holding mDataSets, and
                // activate or deactivate are not blocked.
                publishers = new ArrayList<MyPublisher>(mDataSets.values());
            }

            for (MyPublisher p : publishers) {
                p.updateState(location);
            }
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

    /**
     * Handles message 1 from PosListener, whose payload is a last-known location, by feeding it
     * through the same throttle and filter as live fixes. The weak reference lets messages after
     * the service is gone be dropped.
     */
    static class MyHandler extends Handler {
        private final WeakReference<PoiSource> mRef;

        public MyHandler(Looper looper, PoiSource svc) {
            super(looper);
            mRef = new WeakReference<PoiSource>(svc);
        }

        @Override
        public void handleMessage(Message msg) {
            PoiSource svc = mRef.get();
            if (svc != null) {
                switch(msg.what) {
                    case 1:
                        Log.d("PoiSource", "Using lastknown location: " + Utils.formatLocation((Location)msg.obj));
                        svc.onLocationChanged((Location)msg.obj);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Publishes for one dataset. The POI states it holds are only changed from the handler thread.
     */
    static class MyPublisher {
        private final SourcePublisher mPublisher;
        private final DataSetIdent mDataSet;
        private final List<POI> mPOIs;
        /**
         * The first publish reports only the current state, so POIs that are already inside do not
         * appear as enter events.
         */
        private boolean mFirstFlag = true;
        /**
         * Volatile because deactivateContext sets it from another thread while updateState may be
         * looping on the handler thread.
         */
        private volatile boolean mShouldStop;

        public MyPublisher(final DataSetIdent dataSet, final SourcePublisher publisher, final List<POI> pois) {
            mPublisher = publisher;
            mDataSet = dataSet;
            mPOIs = pois;
        }

        public void updateState(final Location location) {
            JSONArray jstate = new JSONArray();
            JSONArray jevtEnter = new JSONArray();
            JSONArray jevtLeave = new JSONArray();

            for (POI p : mPOIs) {
                // Once stopped, the method returns before publishing; POIs already updated in this
                // pass keep their new state.
                if (mShouldStop) {
                    return;
                }
                boolean stateChanged = p.updateState(location);

                if (stateChanged) {
                    if (p.getState()) {
                        jevtEnter.put(p.getId());
                    } else {
                        jevtLeave.put(p.getId());
                    }
                }

                // The state array lists every POI that is inside after this fix, not only those
                // that changed.
                if (p.getState()) {
                    jstate.put(p.getId());
                }
            }

            // Example with POIs 3 and 7: the first fix inside 3 publishes state [3] with empty
            // event arrays. A later fix leaving 3 publishes state [] and event_leave [3]. A later
            // fix that changes nothing publishes nothing.
            if (mFirstFlag) {
                mFirstFlag = false;
                jevtEnter = new JSONArray();
                jevtLeave = new JSONArray();
            } else {
                if (jevtEnter.length() + jevtLeave.length() == 0 ) {
                    return;
                }
            }

            JSONObject jroot = new JSONObject();
            try {
                jroot.put("state", jstate);
                jroot.put("event_enter", jevtEnter);
                jroot.put("event_leave", jevtLeave);

                Item item = new Item();
                item.value = jroot.toString();

                mPublisher.publishContextUpdate(mDataSet, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void shouldStop() {
            mShouldStop = true;
        }
    }
}
