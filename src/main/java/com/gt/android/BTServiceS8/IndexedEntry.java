/*
 * Holds an index, a label array and an arbitrary payload in final fields; serializing it also
 * needs the payload's runtime type to be Serializable.
 */
package com.gt.android.BTServiceS8;

import java.io.Serializable;

public class IndexedEntry implements Serializable {
    public final int index;
    public final String[] labels;
    public final Object payload;

    public IndexedEntry(int _index, String[] _labels, Object _payload) {
        index = _index;
        labels = _labels;
        payload = _payload;
    }
}
