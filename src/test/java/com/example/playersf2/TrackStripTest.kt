/*
 * Robolectric tests that launch the app, drive one track strip through its toggle and real fader
 * touch events, then play a note through the audio engine. They check what reaches the strip's VU
 * meter and what the Speaker shadow captured. Each test first takes the speaker's old samples so
 * that only the note's output is measured.
 */
package com.example.playersf2

import android.os.SystemClock
import android.view.MotionEvent
import com.example.playersf2.host.Speaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackStripTest {

    @Test
    fun draggingTheFaderScalesTheTracksMeterAndOutput() {
        val activity = AppHost.launch().get()
        val strip = activity.track(0)
        strip.toggleActive.performClick()
        val fader = strip.fader
        assertEquals(0.8f, fader.value)

        val time = SystemClock.uptimeMillis()
        fader.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, fader.height * 0.2f, 0))
        fader.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10f, fader.height / 2f, 0))
        // Dragging far below the view must clamp the value at 0.
        fader.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10f, fader.height * 2f, 0))
        assertEquals(0f, fader.value)
        fader.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10f, fader.height / 2f, 0))
        assertEquals(0.5f, fader.value, 0.01f)

        Speaker.take()
        AudioEngine.instance!!.playNote(0, 69, 127)
        idle()
        // Speaker takes samples at the stream's real rate, so rendering needs wall-clock time.
        Thread.sleep(200)
        // At 0.5, 127 × 0.5 gives 63, so the meter reads 49 and the peak sample is about 2480.
        val effective = (127 * fader.value).toInt()
        assertEquals((effective / 127f * 100).toInt(), strip.vuMeter.progress)
        assertEquals(5000.0 * effective / 127, Speaker.take().max().toDouble(), 50.0)
    }

    @Test
    fun toggleTurnsTheTrackOnAndOff() {
        val activity = AppHost.launch().get()
        val strip = activity.track(3)
        assertEquals(0.5f, strip.root.alpha)
        strip.toggleActive.performClick()
        assertEquals(1f, strip.root.alpha)
        strip.toggleActive.performClick()
        assertEquals(0.5f, strip.root.alpha)

        Speaker.take()
        AudioEngine.instance!!.playNote(3, 60, 127)
        idle()
        Thread.sleep(200)
        assertEquals(0, strip.vuMeter.progress)
        // A track toggled back off must render pure silence.
        assertTrue(Speaker.take().all { it.toInt() == 0 })
    }
}
