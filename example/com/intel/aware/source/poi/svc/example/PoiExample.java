/*
 * Runs PoiSource end to end as its host would: main passes the arguments through a system property
 * to the one test, which JUnitCore runs under Robolectric. The test initialises the service and
 * activates a dataset per options file, with a publisher that prints each item. It then replays
 * the fixes file through the shadow location manager and finally deactivates the datasets that
 * were accepted. After each fix it idles the PoiSource thread's looper, so the output follows fix
 * order.
 */
package com.intel.aware.source.poi.svc.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.intel.aware.source.poi.svc.PoiSource;
import com.intel.aware.source.poi.svc.utils.Utils;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the context service's part for PoiSource under Robolectric, the Android host: activates
 * one dataset per options file, delivers each line of the fixes file ("latitude longitude accuracy
 * seconds") through the location manager, prints what PoiSource publishes, then deactivates.
 * Arguments: the fixes file, then the options files (one argument each, or joined by commas).
 */
@RunWith(RobolectricTestRunner.class)
public class PoiExample {
    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader: the arguments go through a
        // system property.
        System.setProperty("poi.example.args", String.join("\n", args));
        Result result = new JUnitCore().run(PoiExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Status 1 on any failure, including an exception from run() such as an unreadable file.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Splitting on newline undoes the join in main: args[0] is the fixes file, and the rest
        // are options files.
        String[] args = System.getProperty("poi.example.args").split("\n");
        PoiSource source = Robolectric.setupService(PoiSource.class);
        source.init(null);

        SourcePublisher publisher = new SourcePublisher() {
            @Override
            public void publishContextUpdate(DataSetIdent dataSetIdent, Item item) {
                System.out.println("published " + Utils.dataSet2string(dataSetIdent) + " " + item.getValue());
            }
        };
        List<DataSetIdent> dataSets = new ArrayList<DataSetIdent>();
        // Pre-incremented below, so dataset numbers start at 1 and run across all files in order;
        // for example, arguments a.json,b.json then c.json give 1, 2 and 3.
        int lastId = 0;
        for (int i = 1; i < args.length; i++) {
            for (String file : args[i].split(",")) {
                SubscriptionTuplet tuplet = new SubscriptionTuplet();
                tuplet.identifier = "com.intel.aware.poi";
                tuplet.options = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
                DataSetIdent dataSet = new DataSetIdent(tuplet.identifier, ++lastId);
                boolean ok = source.activateContext(tuplet, dataSet, publisher);
                System.out.println("activateContext " + Utils.dataSet2string(dataSet) + " " + file + ": " + ok);
                // Only accepted datasets are kept, so only they are deactivated at the end.
                if (ok) {
                    dataSets.add(dataSet);
                }
            }
        }

        // Fix times are this one instant plus the seconds field; for example, 2.5 gives start +
        // 2500 ms, and the cast drops fractions of a millisecond.
        long start = System.currentTimeMillis();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            // Blank lines split into one empty field, so they fall out along with short lines and
            // # comments; fields past the fourth are ignored.
            if (f.length < 4 || f[0].startsWith("#")) {
                continue;
            }
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(Double.parseDouble(f[0]));
            loc.setLongitude(Double.parseDouble(f[1]));
            loc.setAccuracy(Float.parseFloat(f[2]));
            loc.setTime(start + (long) (Double.parseDouble(f[3]) * 1000));
            System.out.println("fix " + Utils.formatLocation(loc));
            shadowOf(lm).simulateLocation(loc);
            // wait until PoiSource's thread has handled the fix
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The looper is found by thread name; idle() runs all messages queued on it, so
                // the fix is handled before the next line is read.
                if ("PoiSource".equals(looper.getThread().getName())) {
                    shadowOf(looper).idle();
                }
            }
        }

        for (DataSetIdent dataSet : dataSets) {
            System.out.println("deactivateContext " + Utils.dataSet2string(dataSet) + ": "
                    + source.deactivateContext(dataSet));
        }
    }
}
