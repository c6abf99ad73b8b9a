/*
 * Maps an audio output device to a label by its type: built-in speaker, Bluetooth and BLE outputs,
 * and HDMI or USB outputs each get one, and every other type yields null.
 */
package org.selvevio;

import android.media.AudioDeviceInfo;

final class AudioChoices {
    private AudioChoices() {}

    static String name(AudioDeviceInfo device) {
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "Phone speaker";
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
            CharSequence name = device.getProductName();
            // A null or blank product name falls back to the generic Bluetooth label.
            return name == null || name.toString().trim().isEmpty() ? "Bluetooth audio" : name.toString();
        }
        if (type == AudioDeviceInfo.TYPE_HDMI
                || type == AudioDeviceInfo.TYPE_HDMI_ARC
                || type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
            return "External audio · " + device.getProductName();
        }
        return null;
    }
}
