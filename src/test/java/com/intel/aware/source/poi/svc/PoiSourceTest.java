package com.intel.aware.source.poi.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PoiSourceTest {
    static final double LAT = 48.85;
    static final double LON = 2.35;
    /** POI 3 at the origin, POI 5 1 km north, both with radius 100. */
    static final String TWO_POIS = "{\"poi\":[{\"id\":3,\"longitude\":2.35,\"latitude\":48.85,\"radius\":100},"
            + "{\"id\":5,\"longitude\":2.35,\"latitude\":48.859,\"radius\":100}]}";

    private PoiSource mSource;
    private ShadowLocationManager mLM;
    private long mTime = 10000;

    @Before
    public void setUp() {
        mSource = Robolectric.setupService(PoiSource.class);
        mLM = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void activationSetsUpReaderAndPublishesState() throws Exception {
        List<String> items = new ArrayList<String>();
        assertTrue(activate(1, TWO_POIS, items));

        assertTrue(ShadowLog.getLogsForTag("ContextService").toString()
                .contains("addItemObserver com.intel.aware.location {\"mode\":1}"));
        assertTrue(mLM.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).contains(mSource));
        fix(0, 20);
        assertEquals("[{\"state\":[3],\"event_enter\":[],\"event_leave\":[]}]", items.toString());
    }

    boolean activate(int id, String options, final List<String> items) throws Exception {
        SubscriptionTuplet tuplet = new SubscriptionTuplet();
        tuplet.identifier = "com.intel.aware.poi";
        tuplet.options = options;
        return mSource.activateContext(tuplet, new DataSetIdent("com.intel.aware.poi", id), new SourcePublisher() {
            @Override
            public void publishContextUpdate(DataSetIdent dataSetIdent, Item item) {
                items.add(item.getValue());
            }
        });
    }

    /** Delivers a GPS fix the given metres north of POI 3, 2 s after the last, and waits for it. */
    void fix(double north, float accuracy) {
        mTime += 2000;
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(LAT + north / 111200);
        loc.setLongitude(LON);
        loc.setAccuracy(accuracy);
        loc.setTime(mTime);
        mLM.simulateLocation(loc);
        idle();
    }

    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("PoiSource".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
