/*
 * Checks that CacWrapper's results follow the context service's answers, which a Subscription
 * gives by calling the observer's subscriptionStatus on each add and remove. wrapper() builds a
 * CacWrapper whose itemReceived records into mReceived. It uses either the default Subscription,
 * which answers with the matching code and status, or Answering, which answers both calls with one
 * chosen state. Only the matching pair is expected to count as success, and a null state to raise
 * CFException.
 */
package com.intel.aware.source.poi.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.CFSubscriptionState;
import com.intel.context.service.CFSubscriptionState.CFActionCode;
import com.intel.context.service.CFSubscriptionState.CFActionStatus;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.ItemObserver;
import com.intel.context.service.Subscription;
import com.intel.context.service.SubscriptionTuplet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacWrapperTest {
    /**
     * Items the wrapper passes to its itemReceived; JUnit makes a new instance per test, so the
     * list starts empty each time.
     */
    private final List<Item> mReceived = new ArrayList<Item>();

    @Test
    public void forwardsItemsReachingItsObserver() throws Exception {
        Answering subscription = new Answering(new CFSubscriptionState(CFActionCode.ACODE_ADD_ITEM_OBSERVER,
                CFActionStatus.ASTATUS_SUBSCRIPTION_OK));
        assertTrue(wrapper(subscription).subscribe("{\"mode\":1}"));

        Item item = new Item();
        item.value = "{\"latitude\":48.85}";
        // Calls the observer the wrapper registered, as the service does when data arrives; the
        // wrapper should forward that same item once.
        subscription.mObserver.itemReceived(item);
        assertEquals(1, mReceived.size());
        assertEquals(item, mReceived.get(0));
    }

    @Test
    public void answersOnlyTheMatchingCodeAndStatus() throws Exception {
        CacWrapper wrapper = wrapper(null);
        // The default Subscription answers each remove with the matching code and status, yet
        // unsubscribe is expected to be false both before any subscribe and after one already
        // undone.
        assertFalse(wrapper.unsubscribe());
        assertTrue(wrapper.subscribe("{\"mode\":1}"));
        assertTrue(wrapper.unsubscribe());
        assertFalse(wrapper.unsubscribe());

        // Right status with the wrong code, then the right code with the wrong status: both refuse
        // subscribe.
        assertFalse(wrapper(new Answering(new CFSubscriptionState(CFActionCode.ACODE_REMOVE_ALL_ITEM_OBSERVER,
                CFActionStatus.ASTATUS_SUBSCRIPTION_OK))).subscribe("{}"));
        assertFalse(wrapper(new Answering(new CFSubscriptionState(CFActionCode.ACODE_ADD_ITEM_OBSERVER,
                CFActionStatus.ASTATUS_ALL_SUBSCRIPTION_REMOVED_OK))).subscribe("{}"));
        Answering subscription = new Answering(new CFSubscriptionState(CFActionCode.ACODE_ADD_ITEM_OBSERVER,
                CFActionStatus.ASTATUS_SUBSCRIPTION_OK));
        wrapper = wrapper(subscription);
        assertTrue(wrapper.subscribe("{}"));
        // Once subscribed, unsubscribe is refused when answered with the add code, and below with
        // the subscription-ok status; subscribing again still works in between.
        subscription.mState = new CFSubscriptionState(CFActionCode.ACODE_ADD_ITEM_OBSERVER,
                CFActionStatus.ASTATUS_ALL_SUBSCRIPTION_REMOVED_OK);
        assertFalse(wrapper.unsubscribe());
        subscription.mState = new CFSubscriptionState(CFActionCode.ACODE_ADD_ITEM_OBSERVER,
                CFActionStatus.ASTATUS_SUBSCRIPTION_OK);
        assertTrue(wrapper.subscribe("{}"));
        subscription.mState = new CFSubscriptionState(CFActionCode.ACODE_REMOVE_ALL_ITEM_OBSERVER,
                CFActionStatus.ASTATUS_SUBSCRIPTION_OK);
        assertFalse(wrapper.unsubscribe());
    }

    @Test(expected = CFException.class)
    public void nullStateThrows() throws Exception {
        wrapper(new Answering(null)).subscribe("{}");
    }

    /** A wrapper on the stand-in's Accessor, or on one handing out the given subscription. */
    private CacWrapper wrapper(final Subscription subscription) throws CFException {
        Accessor accessor = new Accessor(RuntimeEnvironment.getApplication()) {
            @Override
            public Subscription getSubscriptionInterface() {
                return subscription != null ? subscription : super.getSubscriptionInterface();
            }
        };
        return new CacWrapper(accessor, "com.intel.aware.location") {
            @Override
            public void itemReceived(Item item) {
                mReceived.add(item);
            }
        };
    }

    /** Answers every add and remove with the state it is given, and keeps the observer. */
    private static class Answering extends Subscription {
        CFSubscriptionState mState;
        ItemObserver mObserver;

        Answering(CFSubscriptionState state) {
            mState = state;
        }

        @Override
        public DataSetIdent addItemObserver(ItemObserver observer, SubscriptionTuplet tuplet) {
            mObserver = observer;
            removeAllItemObservers(observer);
            return new DataSetIdent(tuplet.identifier, 1);
        }

        @Override
        public void removeAllItemObservers(ItemObserver observer) {
            try {
                // RemoteException cannot leave this override, so it becomes an AssertionError that
                // fails the test.
                observer.subscriptionStatus(null, mState);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }
}
