/*
 * Copies a reader's CapkInfo into a wisepad CAPK field by field, and maps an audio
 * Device.TerminalSettingResult to the DeviceController.SettingResult constant with the same name.
 */
package com.bbpos.listener;

import com.bbpos.audio.CapkInfo;
import com.bbpos.audio.Device;
import com.bbpos.wisepad.CAPK;

/**
 * Converts the audio device's values to the controller's.
 */
final class ValueConverter {
    private ValueConverter() {
    }

    static CAPK toCapk(CapkInfo info) {
        CAPK capk = new CAPK();
        capk.location = info.location;
        capk.rid = info.rid;
        capk.index = info.index;
        capk.exponent = info.exponent;
        capk.modulus = info.modulus;
        capk.checksum = info.checksum;
        capk.size = info.size;
        return capk;
    }

    /**
     * Matching goes by name through valueOf, so a result with no same-named SettingResult constant
     * throws IllegalArgumentException.
     */
    static DeviceController.SettingResult toSettingResult(Device.TerminalSettingResult result) {
        return DeviceController.SettingResult.valueOf(result.name());
    }
}
