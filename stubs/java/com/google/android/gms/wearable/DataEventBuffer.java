// Stand-in for the Play services client class DataEventBuffer (the data item changes handed to a
// WearableListenerService), written for this project.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Test hook: the public constructor builds the buffer to pass to onDataChanged.
 */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    public DataEventBuffer(DataEvent... events) {
        mEvents = new ArrayList<>(Arrays.asList(events));
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    @Override
    public String toString() {
        return "DataEventBuffer{" + mEvents.size() + " events}";
    }
}
