/*
 * Checks MIDI input in two ways. The first test plays the attached keyboard into a launched
 * MainActivity, then reads the track meters and the samples written to Speaker. The other tests
 * send raw bytes straight to Sf2MidiReceiver with a fresh AudioEngine whose only active track is
 * 0. They record the note events reported for that track in events.
 */
package com.example.playersf2

import com.example.playersf2.host.MidiKeyboard
import com.example.playersf2.host.Speaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MidiTest {

    @Test
    fun keyboardPlaysOnTracksThatAreOnAndLightsTheirMeters() {
        val controller = AppHost.launch()
        val activity = controller.get()
        // The launch has saved the keyboard's id as the MIDI device in preferences.
        assertEquals(MidiKeyboard.ID, activity.getSharedPreferences("PlayerSf2Prefs", 0).getInt("midi_device_id", -1))
        activity.track(0).toggleActive.performClick()
        activity.track(2).toggleActive.performClick()
        // Draining Speaker here means the next take holds only the note's sound.
        Speaker.take()

        MidiKeyboard.press(69, 100)
        waitFor("the note's meter") { activity.track(0).vuMeter.progress > 0 }
        Thread.sleep(200)
        // 4800 samples is 0.1 s at 48 kHz.
        val sound = Speaker.take().takeLast(4800).toShortArray()
        // Velocity 100 at the default volume 0.8 gives 80, shown as 80/127 of the meter.
        assertEquals(listOf(62, 0, 62, 0, 0, 0, 0, 0), (0..7).map { activity.track(it).vuMeter.progress })
        // Note 69 is A at 440 Hz, which the zero-crossing count must match within 15 Hz.
        assertEquals(440.0, frequency(sound), 15.0)
        assertTrue(sound.maxOrNull()!! > 5000)

        MidiKeyboard.release(69)
        // Passes once more than 500 samples have arrived and the last 500 are all zero.
        waitFor("silence") { Speaker.take().let { it.size > 500 && it.takeLast(500).all { s -> s.toInt() == 0 } } }

        // Once the screen is destroyed, its port is closed and the keyboard reaches nothing.
        controller.pause().stop().destroy()
        MidiKeyboard.press(69, 100)
        Thread.sleep(200)
        idle()
        // After the screen is destroyed, the meter stays at 0 even though a note was pressed.
        assertEquals(0, activity.track(0).vuMeter.progress)
    }

    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list.
     */
    private val events = mutableListOf<String>()

    private fun receive(vararg bytes: Int) {
        val engine = AudioEngine(RuntimeEnvironment.getApplication())
        engine.setTrackActive(0, true)
        engine.midiActivityListener = object : AudioEngine.MidiActivityListener {
            override fun onNoteActivity(trackIndex: Int, active: Boolean, velocity: Int) {
                if (trackIndex == 0) events.add(if (active) "on $velocity" else "off")
            }
        }
        // Pads the bytes with 0x7F before and after and passes offset 1. For example,
        // receive(0x90, 60) sends [7F, 90, 3C, 7F] with count 2, so reading past count would
        // wrongly take the trailing 0x7F as a velocity.
        val data = ByteArray(bytes.size + 2) { if (it in 1..bytes.size) bytes[it - 1].toByte() else 0x7F }
        Sf2MidiReceiver(engine).onSend(data, 1, bytes.size, 0)
    }

    @Test
    fun noteOnWithVelocityZeroIsNoteOff() {
        // A note-on with velocity 0 is reported as a note-off.
        receive(0x90, 60, 0)
        assertEquals(listOf("off"), events)
    }

    @Test
    fun truncatedMessageIsSkipped() {
        receive(0x90, 60)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun strayDataBytesAreSkipped() {
        // The data bytes 60 and 100 come before any status byte and produce no event.
        receive(60, 100, 0x90, 60, 100)
        assertEquals(listOf("on 80"), events)
    }

    @Test
    fun everyMessageInOneBufferIsHandled() {
        // Velocities 100 and 50 are reported as 80 and 40, the same 0.8 scaling. The control
        // change between them adds no event, and the 0x81 and 0x95 messages still report on track
        // 0.
        receive(0x90, 60, 100, 0xB0, 7, 127, 0x81, 60, 0, 0x95, 64, 50)
        assertEquals(listOf("on 80", "off", "on 40"), events)
    }
}
