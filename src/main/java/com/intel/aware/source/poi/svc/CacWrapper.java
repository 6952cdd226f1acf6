/*
 * Wraps one subscription to a named context source, so that callers see it as blocking calls that
 * return true or false. subscribe registers the single shared observer with the caller's options,
 * then blocks until the service reports a subscription status. unsubscribe removes all observers
 * and waits the same way. Each request clears the observer's status slot first and then waits on
 * it, so subscribe and unsubscribe must not overlap. Items that arrive while subscribed are passed
 * on to the abstract itemReceived.
 */
package com.intel.aware.source.poi.svc;

import android.os.RemoteException;
import android.util.Log;

import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.CFSubscriptionState;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.ItemObserver;
import com.intel.context.service.Subscription;
import com.intel.context.service.SubscriptionTuplet;

import java.lang.ref.WeakReference;

public abstract class CacWrapper {
    private final String mTAG;
    private final Accessor mAccessor;
    private final String mSourceStr;
    /**
     * Set from the value addItemObserver returns on every subscribe, even when the status check
     * then fails; unsubscribe acts only while this is non-null.
     */
    private DataSetIdent mDataIdent;
    /**
     * One observer serves both requests; its status slot holds only the latest callback, so a
     * second request must not start while one is still waiting.
     */
    private final MyObserver mObserver = new MyObserver(this);

    public CacWrapper(final Accessor acc, final String source) {
        this(acc, source, "CacWrapper");
    }

    public CacWrapper(final Accessor acc, final String source, final String tag) {
        mAccessor = acc;
        mSourceStr = source;
        mTAG = tag;
    }

    public boolean subscribe(final String opt) throws CFException {
        boolean result = false;
        Subscription subscription = mAccessor.getSubscriptionInterface();
        SubscriptionTuplet tup = new SubscriptionTuplet();
        tup.identifier = mSourceStr;
        tup.options = opt;
        // Cleared before registering because the status callback may arrive before waitTrigger is
        // reached; the observer's flag then already records it and waitTrigger returns at once.
        mObserver.reset();
        mDataIdent = subscription.addItemObserver(mObserver, tup);
        try {
            // Blocks with no timeout until subscriptionStatus has run once since the reset.
            CFSubscriptionState stats = mObserver.waitTrigger();
            // A callback with no state becomes an exception; a wrong action code or a non-OK
            // status is only logged, and the method returns false.
            if (stats == null) {
                throw new CFException("subscriptionStatus callback with no returned state",
                        CFException.Source.CFERROR_SRC_INTERFACE, CFException.ErrorCode.CFERROR_INTERNAL);
            } else if (stats.getActionCode() != CFSubscriptionState.CFActionCode.ACODE_ADD_ITEM_OBSERVER) {
                Log.e(mTAG, "subscribe - action_code - " + stats.getActionCode().toString());
            } else if (stats.getActionStatus() != CFSubscriptionState.CFActionStatus.ASTATUS_SUBSCRIPTION_OK) {
                Log.e(mTAG, "subscribe - status_code - " + stats.getActionStatus().toString());
            } else {
                result = true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean unsubscribe() throws CFException {
        boolean result = false;
        if (mDataIdent == null) {
            Log.e(mTAG, "[ERROR] No subscription");
        } else {
            // Cleared before the removal request, so a repeated call logs the error and returns
            // false even if this removal fails.
            mDataIdent = null;
            Subscription subscription = mAccessor.getSubscriptionInterface();
            // Same ordering as in subscribe: reset before the request, so that an early callback
            // is not lost.
            mObserver.reset();
            subscription.removeAllItemObservers(mObserver);
            try {
                CFSubscriptionState stats = mObserver.waitTrigger();
                if (stats == null) {
                    throw new CFException("subscriptionStatus callback with no returned state",
                            CFException.Source.CFERROR_SRC_INTERFACE, CFException.ErrorCode.CFERROR_INTERNAL);
                } else if (stats.getActionCode() != CFSubscriptionState.CFActionCode.ACODE_REMOVE_ALL_ITEM_OBSERVER) {
                    Log.e(mTAG, "unsubscribe - action_code - " + stats.getActionCode().toString());
                } else if (stats.getActionStatus()
                        != CFSubscriptionState.CFActionStatus.ASTATUS_ALL_SUBSCRIPTION_REMOVED_OK) {
                    Log.e(mTAG, "unsubscribe - status_code - " + stats.getActionStatus().toString());
                } else {
                    result = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Overrides to handle the received items, if it's from registed source.
     */
    public abstract void itemReceived(final Item item);

    /**
     * Forwards received items to the wrapper and lets callers wait for the
     * subscription status callback.
     */
    private class MyObserver implements ItemObserver {
        /**
         * Items are forwarded only while this reference still resolves; otherwise they are logged
         * and dropped.
         */
        private final WeakReference<CacWrapper> mWrapper;
        private CFSubscriptionState mStats;
        private boolean mIsTriggered;

        public MyObserver(CacWrapper wrapper) {
            mWrapper = new WeakReference<CacWrapper>(wrapper);
        }

        @Override
        public void itemReceived(final Item item) throws RemoteException {
            Log.v(mTAG, "itemReceived - " + item.getValue());
            CacWrapper w = mWrapper.get();
            if (w != null) {
                w.itemReceived(item);
            }
        }

        @Override
        public synchronized void subscriptionStatus(DataSetIdent dataSetIdent,
                                                    CFSubscriptionState state) throws RemoteException {
            // The flag tells "no callback yet" apart from "callback with a null state". Further
            // callbacks before the next reset are ignored, so waitTrigger sees the first status.
            if (mIsTriggered) {
                Log.w(mTAG, "[Fatal] Twice trigged subscriptionStatus happened");
            } else {
                mStats = state;
                mIsTriggered = true;
                notifyAll();
            }
        }

        public synchronized void reset() {
            mStats = null;
            mIsTriggered = false;
        }

        public synchronized CFSubscriptionState waitTrigger() throws InterruptedException {
            // The loop re-checks the flag after each wakeup, so a spurious wakeup cannot return a
            // stale null.
            while (!mIsTriggered) {
                wait();
            }
            return mStats;
        }
    }
}
