// Stand-in for the Play services client class FreezableUtils (copies short-lived data buffers
// delivered by Google Play services), written for this project.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    /**
     * Copies the items into a new list that stays valid after the source buffer is gone.
     */
    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> list = new ArrayList<>();
        if (iterable != null) {
            for (T item : iterable) {
                list.add(item);
            }
        }
        return list;
    }
}
