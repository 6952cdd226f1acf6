// Stand-in for the context service (the host that loads this plug-in): not its code, only the
// members this project calls, written from their callers.
package com.intel.context.service;

import android.os.RemoteException;

public interface ItemObserver {
    void itemReceived(Item item) throws RemoteException;

    void subscriptionStatus(DataSetIdent dataSetIdent, CFSubscriptionState state) throws RemoteException;
}
