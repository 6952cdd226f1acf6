// Stand-in for the context service (the host that loads this plug-in): not its code, only the
// members this project calls, written from their callers.
package com.intel.context.service;

import android.os.RemoteException;
import android.util.Log;

/**
 * Adds and removes item observers; each call is answered on the observer's subscriptionStatus.
 */
public class Subscription {
    private int mLastId;

    public DataSetIdent addItemObserver(ItemObserver observer, SubscriptionTuplet tuplet) throws CFException {
        DataSetIdent ident = new DataSetIdent(tuplet.identifier, ++mLastId);
        Log.i("ContextService", "addItemObserver " + tuplet.identifier + " " + tuplet.options);
        answer(observer, ident, new CFSubscriptionState(CFSubscriptionState.CFActionCode.ACODE_ADD_ITEM_OBSERVER,
                CFSubscriptionState.CFActionStatus.ASTATUS_SUBSCRIPTION_OK));
        return ident;
    }

    public void removeAllItemObservers(ItemObserver observer) throws CFException {
        Log.i("ContextService", "removeAllItemObservers");
        answer(observer, null, new CFSubscriptionState(CFSubscriptionState.CFActionCode.ACODE_REMOVE_ALL_ITEM_OBSERVER,
                CFSubscriptionState.CFActionStatus.ASTATUS_ALL_SUBSCRIPTION_REMOVED_OK));
    }

    private static void answer(ItemObserver observer, DataSetIdent ident, CFSubscriptionState state)
            throws CFException {
        try {
            observer.subscriptionStatus(ident, state);
        } catch (RemoteException e) {
            throw new CFException(e.toString(), CFException.Source.CFERROR_SRC_INTERFACE,
                    CFException.ErrorCode.CFERROR_INTERNAL);
        }
    }
}
