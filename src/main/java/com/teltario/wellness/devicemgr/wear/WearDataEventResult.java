/*
 * Result holder whose setResult accepts another result and ignores it.
 */
package com.teltario.wellness.devicemgr.wear;

public class WearDataEventResult {
    public void setResult(WearDataEventResult result) {}
}
