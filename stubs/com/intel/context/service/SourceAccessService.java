// Stand-in for the context service (the host that loads this plug-in): not its code, only the
// members this project calls, written from their callers.
package com.intel.context.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A source plug-in: the context service calls init, then activateContext per subscribed dataset
 * and deactivateContext when it goes.
 */
public abstract class SourceAccessService extends Service {
    public abstract boolean activateContext(SubscriptionTuplet subscriptionTuplet, DataSetIdent dataSetIdent,
                                            SourcePublisher sourcePublisher) throws CFException;

    public abstract boolean deactivateContext(DataSetIdent dataSetIdent) throws CFException;

    public abstract void init(SourceEngineAccess sourceEngineAccess);

    public abstract void updateContext();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
