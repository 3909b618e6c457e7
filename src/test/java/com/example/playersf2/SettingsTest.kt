/*
 * Exercises SettingsActivity, either opened from MainActivity's settings button or built directly.
 * It checks what its spinners list for outputs, MIDI devices and buffer sizes, and how Save stores
 * ids and names in "PlayerSf2Prefs". It also checks how the next start and a resume of
 * MainActivity use those stored values. Two tests replace the MIDI system service with
 * ShadowServiceManager to control the device list. The audio tests read what the engine wrote to
 * Speaker.
 */
package com.example.playersf2

import android.content.Context
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.os.Bundle
import android.view.View
import android.widget.Spinner
import com.example.playersf2.host.AudioOutputs
import com.example.playersf2.host.MidiKeyboard
import com.example.playersf2.host.Speaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun openSettings(main: MainActivity): SettingsActivity {
        main.findViewById<View>(R.id.btnSettings).performClick()
        // Robolectric records the intent rather than starting the activity, so the test builds
        // SettingsActivity from that intent itself.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun Spinner.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    private fun SettingsActivity.spinner(id: Int) = findViewById<Spinner>(id)

    private fun prefs() = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("PlayerSf2Prefs", Context.MODE_PRIVATE)

    /** Saves the USB headset, the keyboard and 512 frames. */
    private fun saveChoices(settings: SettingsActivity) {
        // Position 1 is the USB headset in the output list, and position 4 is 512 in the list 64,
        // 128, 192, 256, 512, 1024.
        settings.spinner(R.id.spinnerAudioOutput).setSelection(1)
        settings.spinner(R.id.spinnerBufferSize).setSelection(4)
        settings.findViewById<View>(R.id.btnSaveSettings).performClick()
    }

    @Test
    fun listsOutputsMidiDevicesAndBufferSizes() {
        val settings = openSettings(AppHost.launch().get())
        assertEquals(listOf("Speaker - Built-in Speaker", "USB Headset - USB Headset"), settings.spinner(R.id.spinnerAudioOutput).items())
        assertEquals(listOf("1: Stand-in Keyboard"), settings.spinner(R.id.spinnerMidiInput).items())
        assertEquals(listOf("1: Stand-in Keyboard"), settings.spinner(R.id.spinnerMidiMixer).items())
        assertEquals(listOf(64, 128, 192, 256, 512, 1024).map { "$it Frames" }, settings.spinner(R.id.spinnerBufferSize).items())
    }

    @Test
    fun saysSoWhenNoMidiDeviceIsAttached() {
        // With an empty device array, the MIDI spinner shows a single message entry instead.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, object : IMidiManager.Default() {
            override fun getDevices() = arrayOf<MidiDeviceInfo>()
        })
        val alone = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(listOf("No MIDI Devices Found"), alone.spinner(R.id.spinnerMidiInput).items())
    }

    @Test
    fun saveStoresTheChoicesAndTheyShowAgain() {
        val main = AppHost.launch().get()
        val settings = openSettings(main)
        saveChoices(settings)
        assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast())
        // Saving also finishes the settings screen.
        assertTrue(settings.isFinishing)
        assertEquals(listOf(AudioOutputs.USB_HEADSET_ID, MidiKeyboard.ID, 512), listOf("audio_device_id", "midi_device_id", "buffer_size_frames").map { prefs().getInt(it, -1) })
        assertEquals(listOf("USB Headset", MidiKeyboard.NAME), listOf("audio_device_name", "midi_device_name").map { prefs().getString(it, null) })

        val again = openSettings(main)
        // Reopening the screen preselects the positions that were saved.
        assertEquals(1, again.spinner(R.id.spinnerAudioOutput).selectedItemPosition)
        assertEquals(4, again.spinner(R.id.spinnerBufferSize).selectedItemPosition)
    }

    @Test
    fun savingAgainKeepsASavedMidiDeviceThatIsNotTheFirst() {
        // Two USB devices with ids 1 and 2, each with one output port.
        val devices = (1..2).map { id ->
            MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 0, 1, arrayOf(), arrayOf("out"),
                Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, "Keyboard $id") }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)
        }
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, object : IMidiManager.Default() {
            override fun getDevices() = devices.toTypedArray()
        })
        // commit() writes synchronously, so the value is in place before the activity reads it.
        prefs().edit().putInt("midi_device_id", 2).commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Id 2 is the second device, so it sits at position 1.
        assertEquals(1, settings.spinner(R.id.spinnerMidiInput).selectedItemPosition)
        settings.findViewById<View>(R.id.btnSaveSettings).performClick()
        // Saving without touching the spinner keeps id 2 instead of falling back to the first
        // device.
        assertEquals(2, prefs().getInt("midi_device_id", -1))
    }

    @Test
    fun theNextStartRendersBuffersOfTheSavedSize() {
        saveChoices(openSettings(AppHost.launch().get()))
        // Only this second launch reads the saved size of 512 frames.
        AppHost.launch()
        Speaker.take()
        waitFor("a buffer") { Speaker.lastWriteSize == 512 }
    }

    @Test
    fun returningRoutesToTheSavedOutputOrResetsAMissingOne() {
        val controller = AppHost.launch()
        saveChoices(openSettings(controller.get()))
        // Pausing and resuming is what makes the engine route to the saved output.
        controller.pause().resume()
        assertEquals(AudioOutputs.USB_HEADSET_ID, AudioEngine.instance!!.currentOutputDevice!!.id)

        // Id 99 is not among the listed outputs.
        prefs().edit().putInt("audio_device_id", 99).commit()
        controller.pause().resume()
        assertEquals("Audio Device Missing - Reset to Default", ShadowToast.getTextOfLatestToast())
        // After the reset, the key reads back as -1, the same value the test uses as its default
        // for a missing key.
        assertEquals(-1, prefs().getInt("audio_device_id", -1))
    }

    @Test
    fun testButtonCyclesThroughTheTones() {
        val settings = openSettings(AppHost.launch().get())
        val button = settings.findViewById<android.widget.Button>(R.id.btnTestAudio)
        // Each click is followed by a label check, then a drain of Speaker, a 200 ms wait, and a
        // collection of what was written.
        val heard = listOf("Test Audio (Kotlin)", "Stop Test", "Test Audio (Native)").map { label ->
            button.performClick()
            assertEquals(label, button.text.toString())
            Speaker.take()
            Thread.sleep(200)
            Speaker.take()
        }
        // The first click leaves silence, the second plays a 440 Hz tone, and the third ends in
        // silence over its last 4800 samples.
        assertTrue(heard[0].all { it.toInt() == 0 })
        assertEquals(440.0, frequency(heard[1]), 15.0)
        // The tone peaks at an amplitude of 10000, within 10.
        assertEquals(10000.0, heard[1].max().toDouble(), 10.0)
        assertTrue(heard[2].takeLast(4800).all { it.toInt() == 0 })
    }
}
