// Stand-in for the context service (the host that loads this plug-in): not its code, only the
// members this project calls, written from their callers.
package com.intel.context.service;

/**
 * Handed in by the context service: takes the items a source publishes for a dataset.
 */
public interface SourcePublisher {
    void publishContextUpdate(DataSetIdent dataSetIdent, Item item);
}
