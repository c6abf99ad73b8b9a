/*
 * Checks the audio output picker of KeyboardExternalActivity and how AudioChoices.name labels
 * devices. The picker lists the outputs that the AudioManager shadow reports and checks the device
 * the engine last received. A pick sends that device's id to the engine, and the list keeps its
 * check when a device is added while it is open. The game drawer is also checked for an "Audio
 * output" row once an external display exists. Engine calls are read back through Host's log
 * helpers.
 */
package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioMenuTest {
    /** An output device as the audio service reports it, with its product name and id. */
    private static AudioDeviceInfo device(int type, String name, int id) {
        // The builder only sets the type, so the product name and port id are written into the
        // port's fields by reflection. The id is what a pick sends: the device built with id 7
        // leads to externalAudio(7).
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    /**
     * Collects every adapter item in position order, so the whole list can be compared with one
     * assertEquals.
     */
    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i));
        return rows;
    }

    @Test
    public void thePickerListsNamedOutputsChecksTheEngineDeviceAndSendsThePick()
            throws Exception {
        KeyboardExternalActivity external =
                Robolectric.buildActivity(KeyboardExternalActivity.class).setup().get();
        AudioManager audio = (AudioManager) external.getSystemService(Context.AUDIO_SERVICE);
        // The four outputs are an unnamed built-in speaker, a Bluetooth device, an HDMI output and
        // a telephony line. The expected rows show the speaker under a fixed label, the Bluetooth
        // name alone and the HDMI name with a prefix, and they leave the telephony line out.
        shadowOf(audio).setOutputDevices(List.of(
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "", 2),
                device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds", 7),
                device(AudioDeviceInfo.TYPE_HDMI, "TV", 9),
                device(AudioDeviceInfo.TYPE_TELEPHONY, "Line", 11)));
        external.openAudioMenu();
        // idle(0) runs the pending main-looper tasks that show the dialog.
        Host.idle(0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.getListView();
        assertEquals(List.of("System default", "Phone speaker", "Buds", "External audio · TV"),
                rows(list));
        // Row 0, "System default", is checked because nothing has been picked yet.
        assertEquals(0, list.getCheckedItemPosition());
        // Position 2 is "Buds". Clicking it must dismiss the picker, and the engine call arrives
        // later, so the test waits for it instead of reading the log at once.
        list.performItemClick(null, 2, 2);
        Host.idle(0);
        assertFalse(picker.isShowing());
        Host.await(() -> Host.engine().contains("externalAudio(7)"));
        external.openAudioMenu();
        Host.idle(0);
        list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The reopened picker checks "Buds" again, so it reflects the id sent before.
        assertEquals(2, list.getCheckedItemPosition());
        // A USB headset added while the picker is open appears as a fifth row, index 4, and the
        // check stays on position 2.
        shadowOf(audio).addOutputDevice(device(AudioDeviceInfo.TYPE_USB_HEADSET, "DAC", 12), true);
        Host.idle(0);
        assertEquals("External audio · DAC", rows(list).get(4));
        assertEquals(2, list.getCheckedItemPosition());
    }

    @Test
    public void theDrawerOffersAudioOutputWhileTheExternalDisplayIsOn() {
        KeyboardExternalActivity external =
                Robolectric.buildActivity(KeyboardExternalActivity.class).setup().get();
        // The display is added before the menu opens, because the "Audio output" row is expected
        // only then.
        Host.addExternalDisplay();
        external.openGameMenu();
        Dialog drawer = ShadowDialog.getLatestDialog();
        // Expanding the Game section shows "Audio output", and clicking that row sends action code
        // 9.
        Host.row(drawer, "Game").performClick();
        Host.row(drawer, "Audio output").performClick();
        assertEquals("action(9, 0)", Host.last(0));
    }

    @Test
    public void audioChoicesNamesOnlyTheOutputsItKnows() {
        // A blank name on a BLE speaker falls back to "Bluetooth audio", and a named BLE headset
        // keeps its name. USB and HDMI ARC outputs get the "External audio · " prefix. Wired
        // headphones map to null, so they are never offered.
        assertEquals("Bluetooth audio",
                AudioChoices.name(device(AudioDeviceInfo.TYPE_BLE_SPEAKER, " ", 1)));
        assertEquals("Buds", AudioChoices.name(device(AudioDeviceInfo.TYPE_BLE_HEADSET, "Buds", 1)));
        assertEquals("External audio · DAC",
                AudioChoices.name(device(AudioDeviceInfo.TYPE_USB_DEVICE, "DAC", 1)));
        assertEquals("External audio · Receiver",
                AudioChoices.name(device(AudioDeviceInfo.TYPE_HDMI_ARC, "Receiver", 1)));
        assertNull(AudioChoices.name(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "Jack", 1)));
    }
}
