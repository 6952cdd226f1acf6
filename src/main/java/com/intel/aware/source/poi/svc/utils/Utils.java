package com.intel.aware.source.poi.svc.utils;

import android.location.Location;

import com.intel.context.service.DataSetIdent;

import java.util.Locale;

public final class Utils {
    private Utils() {
    }

    /**
     * The key and log text of a dataset: its source and its number, e.g. "com.intel.aware.poi#2".
     */
    public static String dataSet2string(final DataSetIdent dataSetIdent) {
        return dataSetIdent.identifier + "#" + dataSetIdent.id;
    }

    /**
     * The log text of a fix: provider, latitude, longitude, accuracy and time.
     */
    public static String formatLocation(final Location location) {
        return String.format(Locale.US, "%s %.6f,%.6f acc %.1f m at %d", location.getProvider(),
                location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
    }
}
