// Stand-in for the context service (the host that loads this plug-in): not its code, only the
// members this project calls, written from their callers.
package com.intel.context.service;

import android.content.Context;
import android.util.Log;

/**
 * A client's connection to the context service.
 */
public class Accessor {
    private Subscription mSubscription;

    public Accessor(Context context) throws CFException {
        mSubscription = new Subscription();
        Log.i("ContextService", "connected");
    }

    public Subscription getSubscriptionInterface() {
        return mSubscription;
    }

    public void disconnect() {
        mSubscription = null;
        Log.i("ContextService", "disconnected");
    }
}
