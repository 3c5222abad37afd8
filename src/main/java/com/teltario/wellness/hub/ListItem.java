/*
 * Records how many panels one row of the hub list holds.
 */
package com.teltario.wellness.hub;

class ListItem {
    final int mPanelCount;

    public ListItem(int count) {
        mPanelCount = count;
    }
}
