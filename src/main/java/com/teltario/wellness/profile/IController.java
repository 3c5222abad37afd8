/*
 * Implemented by anything able to hand out a ProfileController.
 */
package com.teltario.wellness.Profile;

import com.teltario.wellness.Profile.controller.ProfileController;

public interface IController {
    public ProfileController getController();
}
