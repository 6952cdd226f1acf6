// Stand-in for the context service (the host that loads this plug-in): not its code, only the
// members this project calls, written from their callers.
package com.intel.context.service;

public class SubscriptionTuplet {
    public String identifier;
    public String options;
}
