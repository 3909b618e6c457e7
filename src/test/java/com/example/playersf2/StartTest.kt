/*
 * Checks what a launch of MainActivity shows and asks for. It confirms the activity reaches the
 * resumed state with eight strips numbered 1 to 8, and that the last one shows "Vazio". It checks
 * the READ_MEDIA_AUDIO request and the toast given for each answer. It also checks that back opens
 * an exit dialog before the activity finishes.
 */
package com.example.playersf2

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startsResumedWithEightNumberedTracks() {
        val activity = AppHost.launch().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals((1..8).map { "$it" }, (0..7).map { activity.track(it).textTrackNumber.text.toString() })
        assertEquals("Vazio", activity.track(7).textInstrumentName.text.toString())
    }

    @Test
    fun asksForAudioFilesAndReportsTheAnswer() {
        // Each answer gets its own launch, because each launch makes a new permission request.
        for ((answer, report) in listOf(PackageManager.PERMISSION_DENIED to "Permission Denied. Cannot load files.",
                PackageManager.PERMISSION_GRANTED to "Permission Granted")) {
            val activity = AppHost.launch().get()
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions)
            // The shadow does not answer the request itself, so the result is delivered by hand.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            assertEquals(report, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun backAsksBeforeLeaving() {
        val activity = AppHost.launch().get()
        // Back goes through the dispatcher's callbacks, and the activity does not finish until the
        // dialog is confirmed.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        val dialog = latestDialog()
        assertEquals("Sair", dialog.title)
        assertFalse(activity.isFinishing)

        dialog.press(DialogInterface.BUTTON_POSITIVE)
        // Only the positive button finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
