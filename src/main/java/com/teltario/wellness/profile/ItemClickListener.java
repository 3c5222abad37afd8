/*
 * Callback that receives a clicked item's id, label and value.
 */
package com.teltario.wellness.Profile;

public interface ItemClickListener {
    void onItemClick(int itemId, String label, int value);
}
