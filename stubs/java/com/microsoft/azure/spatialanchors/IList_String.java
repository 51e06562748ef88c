/* Stand-in for the Azure Spatial Anchors SDK (not served): a native list of strings, read as a List. */
package com.microsoft.azure.spatialanchors;

import java.util.AbstractList;
import java.util.List;

class IList_String extends AbstractList<String> {
    private final List<String> items;

    IList_String(long handle, boolean freeHandle) {
        items = NativeLibrary.get(handle);
    }

    @Override
    public String get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
