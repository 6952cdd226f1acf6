/*
 * Drives PoiSource through the calls its host makes and checks what each dataset publishes.
 * activate() starts a dataset whose publisher appends item values to a list. fix() sends a GPS fix
 * placed some metres north of POI 3, stamped on the mTime clock, then idles the live PoiSource
 * thread's looper so publishing is done before assertions. Calls into the context service are
 * observed through messages logged under the ContextService tag.
 */
package com.intel.aware.source.poi.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PoiSourceTest {
    /** POI 3 at the origin, POI 5 1 km north of it, both with radius 100. */
    private static final String TWO_POIS = "{\"poi\":[{\"id\":3,\"longitude\":2.35,\"latitude\":48.85,\"radius\":100},"
            + "{\"id\":5,\"longitude\":2.35,\"latitude\":48.859,\"radius\":100}]}";
    private static final String POI_3 = "{\"poi\":[{\"id\":3,\"longitude\":2.35,\"latitude\":48.85,\"radius\":100}]}";

    private PoiSource mSource;
    private LocationManager mLM;
    private final List<String> mItems = new ArrayList<String>();
    /**
     * Fix clock in ms, raised by each fix's gap before use, so a first fix with gap 2000 is
     * stamped 12000.
     */
    private long mTime = 10000;

    @Before
    public void setUp() {
        mSource = Robolectric.setupService(PoiSource.class);
        mLM = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Ends this test's PoiSource thread, so that idle() finds the next test's. */
    @After
    public void tearDown() throws Exception {
        // Deactivating a number never activated is expected to return true, so both can be sent
        // every time.
        mSource.deactivateContext(new DataSetIdent("com.intel.aware.poi", 1));
        mSource.deactivateContext(new DataSetIdent("com.intel.aware.poi", 2));
    }

    @Test
    public void activationSetsUpReaderAndPublishesState() throws Exception {
        assertTrue(activate(1, TWO_POIS, mItems));

        // Activation is expected to subscribe to com.intel.aware.location with options {"mode":1}
        // and to register PoiSource itself as a passive listener.
        assertTrue(log().contains("addItemObserver com.intel.aware.location {\"mode\":1}"));
        assertTrue(shadowOf(mLM).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).contains(mSource));
        fix(0, 20, 2000);
        // The first publication gives the current state only: POI 3 is listed in state with no
        // enter event, although the fix is inside.
        assertEquals("[{\"state\":[3],\"event_enter\":[],\"event_leave\":[]}]", mItems.toString());
    }

    @Test
    public void publishesFirstStateThenEntryAndExit() throws Exception {
        activate(1, TWO_POIS, mItems);
        // POI 5 lies 0.009 degrees north, about 1000.8 m at 111200 m per degree. So 500 m is
        // outside both, 1000 m is inside POI 5 only, and back at 500 m it leaves; each change is
        // published with its event.
        fix(500, 20, 2000);
        fix(1000, 20, 2000);
        fix(500, 20, 2000);
        assertEquals("[{\"state\":[],\"event_enter\":[],\"event_leave\":[]}, "
                + "{\"state\":[5],\"event_enter\":[5],\"event_leave\":[]}, "
                + "{\"state\":[],\"event_enter\":[],\"event_leave\":[5]}]", mItems.toString());
    }

    @Test
    public void invalidOptionsAreRefusedAndSetNothingUp() throws Exception {
        // Refused in turn: text that is not JSON, no poi list, longitude 180.5, latitude -90.5 and
        // radius 14.9. The last assertion shows that radius 15 is accepted.
        String[] bad = {"not json", "{}", POI_3.replace("2.35", "180.5"), POI_3.replace("48.85", "-90.5"),
            POI_3.replace("100", "14.9")};
        for (String options : bad) {
            assertFalse(options, activate(1, options, mItems));
        }
        assertFalse(log().contains("addItemObserver"));
        assertTrue(shadowOf(mLM).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty());
        assertTrue(activate(1, POI_3.replace("100", "15"), mItems));
    }

    @Test
    public void stateHoldsBetweenInnerAndOuterRadius() throws Exception {
        // For radius 100: 200 m publishes the first state, 85 m changes nothing, 50 m enters, 115
        // m changes nothing and 200 m leaves. Fixes at 85 m and 115 m keep the state that came
        // before, and after the first publication only changes are published.
        activate(1, POI_3, mItems);
        fix(200, 20, 2000);
        fix(85, 20, 2000);
        assertEquals(1, mItems.size());
        fix(50, 20, 2000);
        fix(115, 20, 2000);
        assertEquals(2, mItems.size());
        fix(200, 20, 2000);
        assertEquals("{\"state\":[],\"event_enter\":[],\"event_leave\":[3]}", mItems.get(2));
    }

    @Test
    public void skipsFixesTooSoonOrInaccurate() throws Exception {
        activate(1, POI_3, mItems);
        // On the clock, 12000 is used, 12500 (only 500 ms later) is skipped, and 14500 at accuracy
        // 150 is skipped. 15000 then enters: it is 500 ms after the inaccurate fix but 3000 ms
        // after the last used one.
        fix(200, 20, 2000);
        fix(0, 20, 500);
        fix(0, 150, 2000);
        assertEquals(1, mItems.size());
        fix(0, 20, 500);
        assertEquals("{\"state\":[3],\"event_enter\":[3],\"event_leave\":[]}", mItems.get(1));
    }

    @Test
    public void datasetsShareTheStreamAndGoAlone() throws Exception {
        List<String> other = new ArrayList<String>();
        // Both datasets get their first state from the one fix at 500 m; after dataset 1 goes,
        // only dataset 2 publishes.
        activate(1, TWO_POIS, mItems);
        activate(2, POI_3, other);
        fix(500, 20, 2000);
        assertEquals(1, mItems.size());
        assertEquals(1, other.size());

        assertTrue(mSource.deactivateContext(new DataSetIdent("com.intel.aware.poi", 1)));
        assertTrue(mSource.deactivateContext(new DataSetIdent("com.intel.aware.poi", 9)));
        fix(0, 20, 2000);
        assertEquals(1, mItems.size());
        assertEquals("{\"state\":[3],\"event_enter\":[3],\"event_leave\":[]}", other.get(1));
    }

    @Test
    public void lastDeactivationTearsDownAndActivationSetsUpAgain() throws Exception {
        activate(1, POI_3, mItems);
        // Removing the last dataset is expected to drop the location listener, end the log with
        // removeAllItemObservers then disconnected, and end the PoiSource thread, so a later fix
        // publishes nothing.
        assertTrue(mSource.deactivateContext(new DataSetIdent("com.intel.aware.poi", 1)));

        assertTrue(shadowOf(mLM).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty());
        assertTrue(log().endsWith("removeAllItemObservers, disconnected]"));
        assertEquals(null, poiLooper());
        fix(0, 20, 2000);
        assertTrue(mItems.isEmpty());

        assertTrue(activate(1, POI_3, mItems));
        fix(0, 20, 2000);
        assertEquals(1, mItems.size());
    }

    @Test
    public void quickFixPublishesRecentLastKnownOrListensUntilAlarm() throws Exception {
        long now = System.currentTimeMillis();
        // A last-known GPS fix, 10 s old, at POI 3 is published at activation before any fix is
        // delivered.
        shadowOf(mLM).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(0, 20, now - 10000));
        activate(1, POI_3, mItems);
        idle();
        assertEquals("[{\"state\":[3],\"event_enter\":[],\"event_leave\":[]}]", mItems.toString());

        // a stale GPS fix and an inaccurate network fix are not used: it listens instead
        shadowOf(mLM).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(0, 20, now - 90000));
        shadowOf(mLM).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(0, 150, now));
        shadowOf(mLM).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        List<String> other = new ArrayList<String>();
        activate(2, POI_3, other);
        idle();
        assertTrue(other.isEmpty());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Listening is expected to end by an alarm about 45 s ahead: with now at 1,000,000 ms, the
        // trigger lies strictly between 1,040,000 and 1,050,000.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 45000) < 5000);
        assertEquals(1, shadowOf(mLM).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // Firing the alarm should remove the GPS listener and leave no alarm scheduled.
        alarms.fireAlarm(alarm);
        idle();
        assertTrue(shadowOf(mLM).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void quickFixTakesTheBetterFreshFix() throws Exception {
        long now = System.currentTimeMillis();
        // a fresher, more accurate network fix at POI 3 beats a GPS fix 1 km away
        shadowOf(mLM).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(1000, 40, now - 30000));
        shadowOf(mLM).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(0, 25, now - 10000));
        activate(1, POI_3, mItems);
        idle();
        assertEquals("[{\"state\":[3],\"event_enter\":[],\"event_leave\":[]}]", mItems.toString());

        // with no recent fix and no provider enabled, nothing listens
        shadowOf(mLM).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(mLM).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        shadowOf(mLM).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(mLM).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activate(2, POI_3, mItems);
        assertEquals(null, shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void contextServiceGoneKillsTheProcess() {
        // A fresh service's init must leave exactly one registered receiver, so onDestroy is
        // expected to unregister the old one.
        mSource.init(null);
        // A service destroyed and created again leaves only the new one's receiver.
        mSource.onDestroy();
        mSource = Robolectric.setupService(PoiSource.class);
        mSource.init(null);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        // The broadcast is delivered on the main looper, which is idled before checking that the
        // process was killed.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.intel.context.service.SERVICE_DICONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Dataset and tuplet share the source name; the publisher ignores which dataset it is told and
     * keeps only the item value.
     */
    private boolean activate(int id, String options, final List<String> items) throws Exception {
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

    private static Location location(double north, float accuracy, long time) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // Uses 111200 m per degree of latitude: for example, 1000 m north gives 48.85 + 0.008993 =
        // 48.858993.
        loc.setLatitude(48.85 + north / 111200);
        loc.setLongitude(2.35);
        loc.setAccuracy(accuracy);
        loc.setTime(time);
        return loc;
    }

    /** Delivers a GPS fix the given metres north of POI 3, ms after the last, and waits for it. */
    private void fix(double north, float accuracy, long ms) {
        mTime += ms;
        shadowOf(mLM).simulateLocation(location(north, accuracy, mTime));
        idle();
    }

    private static void idle() {
        Looper looper = poiLooper();
        // With no live PoiSource thread, as after the last deactivation, this does nothing.
        if (looper != null) {
            shadowOf(looper).idle();
        }
    }

    private static Looper poiLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // isAlive skips loopers whose thread has ended, so only a running PoiSource thread is
            // returned.
            if ("PoiSource".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                return looper;
            }
        }
        return null;
    }

    private static String log() {
        List<String> msgs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ContextService")) {
            msgs.add(item.msg);
        }
        // List.toString form, e.g. [connected, addItemObserver ...]; the contains and endsWith
        // checks rely on this shape, closing bracket included.
        return msgs.toString();
    }
}
