/*
 * String constants naming profile UI update events, one for each profile view or item that may
 * need refreshing.
 */
package com.teltario.wellness.Profile;

public class EventCmd {

    public static final String UPDATE_PROFILE_VIEW = "update_profile_ui";
    public static final String UPDATE_MAIN_PROFILE_VIEW = "update_main_profile_ui";
    public static final String UPDATE_AGE_SKIP_VIEW = "update_age_skip_ui";
    public static final String UPDATE_WEIGHT_VIEW = "update_weight_ui";
    public static final String UPDATE_HEIGHT_VIEW = "update_height_ui";
    public static final String UPDATE_PROFILE_WEIGHT_ITEM_VIEW
            = "update_profile_weight_item_ui";

}
