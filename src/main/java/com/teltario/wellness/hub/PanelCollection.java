/*
 * Keeps one panel per type id in a SparseArray and creates it through HubBasePanel.createPanel on
 * first request. If creation returns null, nothing is stored, so a later call tries again.
 */
package com.teltario.wellness.hub;

import android.content.Context;
import android.util.SparseArray;

import com.teltario.wellness.hub.panel.HubBasePanel;

class PanelCollection {
    private SparseArray<HubBasePanel> mArray = new SparseArray<>();

    public HubBasePanel get(int type) {
        return mArray.get(type);
    }

    public HubBasePanel put(Context context, int type) {
        HubBasePanel panel = get(type);

        if (panel == null) {
            panel = HubBasePanel.createPanel(context, type);
            if (panel != null) {
                mArray.put(type, panel);
            }
        }

        return panel;
    }
}
