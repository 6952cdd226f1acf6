// Stand-in for the context service (the host that loads this plug-in): not its code, only the
// members this project calls, written from their callers.
package com.intel.context.service;

/**
 * Identifies one dataset: the source it comes from and the number the service gave it.
 */
public class DataSetIdent {
    public String identifier;
    public int id;

    public DataSetIdent(String identifier, int id) {
        this.identifier = identifier;
        this.id = id;
    }
}
