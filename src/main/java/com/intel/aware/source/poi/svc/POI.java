/*
 * Holds circular points of interest parsed from JSON, and tracks for each one whether the last
 * location was inside it. Entering and leaving use different distances, so a fix that jitters near
 * the edge does not flip the state.
 */
package com.intel.aware.source.poi.svc;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class POI {
    /**
     * Holds only coordinates for distanceTo; the provider is left null.
     */
    private final Location mLoc = new Location((String)null);
    private final int mId;
    private final double mRadius;
    private final double mRadiusIn;
    private final double mRadiusOut;

    /**
     * Starts false, meaning outside, until updateState sees a fix within the inner radius.
     */
    private boolean mState;

    private POI(final int id, final double longitude, final double latitude, final double radius) {
        mId = id;
        mLoc.setLongitude(longitude);
        mLoc.setLatitude(latitude);
        mRadius = radius;

        // Hysteresis band: with radius 100, a fix counts as entering below 70 m and as leaving
        // above 130 m; between 70 and 130 m the state stays as it is.
        mRadiusIn = mRadius * 0.7;
        mRadiusOut = mRadius * 1.3;
    }

    /**
     * Updates the inside/outside state of this POI for the given location.
     * @return true if the state changed
     */
    public boolean updateState(final Location location) {
        boolean stateChanged = false;

        // distanceTo gives meters, the same unit as the radius.
        double distance = mLoc.distanceTo(location);

        if (mState) {
            if (distance > mRadiusOut) {
                mState = false;
                stateChanged = true;
            }
        } else {
            if (distance < mRadiusIn) {
                mState = true;
                stateChanged = true;
            }
        }

        return stateChanged;
    }

    public int getId() {
        return mId;
    }

    public boolean getState() {
        return mState;
    }

    /**
     * A missing or non-numeric key throws JSONException. The bounds are inclusive, so longitude
     * 180 and latitude -90 pass, as does a radius of exactly 15.
     */
    private static POI fromJSONObject(final JSONObject jobj) throws JSONException {
        int id = jobj.getInt("id");

        double longitude = jobj.getDouble("longitude");
        if (longitude > 180 || longitude < -180) {
            throw new JSONException("Invalid longitude provided");
        }

        double latitude = jobj.getDouble("latitude");
        if (latitude > 90 || latitude < -90) {
            throw new JSONException("Invalid latitude provided");
        }

        double radius = jobj.getDouble("radius");
        if (radius < 15) {
            throw new JSONException("Invalid radius provided, radius should above 15 meters");
        }

        return new POI(id, longitude, latitude, radius);
    }

    /**
     * One invalid element throws and discards the whole list; an empty array yields an empty list.
     */
    public static List<POI> fromJSONArray(final JSONArray jarray) throws JSONException {
        List<POI> pois = new ArrayList<POI>();
        for (int i = 0; i < jarray.length(); i++) {
            pois.add(fromJSONObject(jarray.getJSONObject(i)));
        }
        return pois;
    }

    @Override
    public String toString() {
        return super.toString() + " - " + mRadius;
    }
}
