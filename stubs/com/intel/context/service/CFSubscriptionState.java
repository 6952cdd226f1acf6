// Stand-in for the context service (the host that loads this plug-in): not its code, only the
// members this project calls, written from their callers.
package com.intel.context.service;

public class CFSubscriptionState {
    public enum CFActionCode { ACODE_ADD_ITEM_OBSERVER, ACODE_REMOVE_ALL_ITEM_OBSERVER }

    public enum CFActionStatus { ASTATUS_SUBSCRIPTION_OK, ASTATUS_ALL_SUBSCRIPTION_REMOVED_OK }

    private final CFActionCode mActionCode;
    private final CFActionStatus mActionStatus;

    public CFSubscriptionState(CFActionCode actionCode, CFActionStatus actionStatus) {
        mActionCode = actionCode;
        mActionStatus = actionStatus;
    }

    public CFActionCode getActionCode() {
        return mActionCode;
    }

    public CFActionStatus getActionStatus() {
        return mActionStatus;
    }
}
