/*
 * Drives MainActivity through AppHost.launch to check four ways of saving and loading
 * configurations. The first is the Save button with a typed name, writing into the app's "Saves"
 * folder. The second picks from the list of that folder. The third uses long-press document
 * pickers answered with answerPicker. The fourth is a fresh launch that restores from preferences.
 * arrange gives track index 2 a distinctive state, and assertArranged checks it after each round
 * trip. TemporaryFolder supplies documents outside the app's folders.
 */
package com.example.playersf2

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun save(activity: MainActivity, name: String) {
        activity.findViewById<View>(R.id.btnSave).performClick()
        idle()
        // The name dialog must hold exactly one EditText, since single() fails on zero or several.
        latestDialog().window!!.decorView.all<EditText>().single().setText(name)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
    }

    /** Track 3 on at half volume, named "Lead"; the rest as they start. */
    private fun arrange(activity: MainActivity) {
        activity.track(2).toggleActive.performClick()
        // Setting the fader value in code only redraws it without calling its listener. The test
        // still expects this value to be saved as volume 63.
        activity.track(2).fader.value = 0.5f
        activity.track(2).textInstrumentName.text = "Lead"
    }

    private fun assertArranged(activity: MainActivity) {
        val strip = activity.track(2)
        assertTrue(strip.toggleActive.isChecked)
        // Full alpha is what the test expects of a strip that was loaded as active.
        assertEquals(1f, strip.root.alpha)
        // The fader comes back from the integer volume, so 0.5 returns as 63/127 rather than 0.5.
        assertEquals(63 / 127f, strip.fader.value)
        assertEquals("Lead", strip.textInstrumentName.text.toString())
    }

    @Test
    fun saveWritesAllEightTracksUnderTheTypedName() {
        val activity = AppHost.launch().get()
        arrange(activity)
        save(activity, "MySetup")
        val saves = activity.getExternalFilesDir("Saves")!!
        val tracks = JSONObject(File(saves, "MySetup.json").readText()).getJSONArray("tracks")
        assertEquals(8, tracks.length())
        val lead = tracks.getJSONObject(2)
        assertEquals(listOf(2, 63, true, "Lead", true), listOf(lead.getInt("index"), lead.getInt("volume"),
            lead.getBoolean("isActive"), lead.getString("instrumentName"), lead.isNull("sf2FileName")))
        // Untouched tracks keep the default fader 0.8, which is saved as 101 (0.8 × 127 = 101.6).
        assertEquals(101, tracks.getJSONObject(0).getInt("volume"))

        // Saving with an empty name writes no file, so the folder still holds only MySetup.json.
        save(activity, "")
        assertEquals(listOf("MySetup.json"), saves.list()!!.toList())
    }

    @Test
    fun loadRestoresEveryTrackAndReloadsItsSoundFont() {
        writeSf2(File(libraryDir(), "piano.sf2"), "Piano")
        val activity = AppHost.launch().get()
        activity.findViewById<View>(R.id.btnLoadConfig).performClick()
        // At this point the Saves folder has no configurations, so the list is not offered.
        assertEquals("No saved configurations found", ShadowToast.getTextOfLatestToast())

        // The file lists only two tracks, matched to strips by their "index" field. Track 5 names
        // piano.sf2 from the library.
        File(activity.getExternalFilesDir("Saves"), "piano.json").writeText("""{"tracks":[
            {"index":2,"sf2FileName":null,"presetIndex":0,"volume":63,"isActive":true,"instrumentName":"Lead"},
            {"index":5,"sf2FileName":"piano.sf2","presetIndex":0,"volume":127,"isActive":false,"instrumentName":"Piano"}]}""")
        activity.findViewById<View>(R.id.btnLoadConfig).performClick()
        idle()
        latestDialog().pick("piano.json")
        assertEquals("Loaded piano.json", ShadowToast.getTextOfLatestToast())
        assertArranged(activity)
        assertEquals(1f, activity.track(5).fader.value)
        assertEquals("Piano", activity.track(5).textInstrumentName.text.toString())
        // The engine's preset list for track 5 shows the SoundFont was reloaded from the library
        // file.
        assertEquals(listOf("000:000 - Piano"), AudioEngine.instance!!.getPresets(5))
    }

    @Test
    fun aFreshStartComesBackWithTheLastSavedConfiguration() {
        val first = AppHost.launch().get()
        arrange(first)
        save(first, "Last")
        // The second launch loads nothing explicitly, so it can only pass through the "last_state"
        // copy that each save keeps.
        assertArranged(AppHost.launch().get())
    }

    private fun answer(activity: MainActivity, button: Int, action: String, file: File) {
        // The long click must be handled, and it starts the document picker that answerPicker
        // replies to.
        assertTrue(activity.findViewById<View>(button).performLongClick())
        assertEquals(action, activity.answerPicker(Uri.fromFile(file)).action)
        idle()
    }

    @Test
    fun documentSaveAndLoadWriteAndReadTheSameJson() {
        val activity = AppHost.launch().get()
        arrange(activity)
        val document = folder.newFile("setup.json")
        answer(activity, R.id.btnSave, Intent.ACTION_CREATE_DOCUMENT, document)
        // The document path reports its own toast texts, which differ from those of the named-file
        // path.
        assertEquals("Salvo!", ShadowToast.getTextOfLatestToast())
        assertEquals(8, JSONObject(document.readText()).getJSONArray("tracks").length())

        // Track 2 is changed before loading so that the load has to restore it.
        activity.track(2).toggleActive.performClick()
        activity.track(2).fader.value = 1f
        answer(activity, R.id.btnLoadConfig, Intent.ACTION_OPEN_DOCUMENT, document)
        assertEquals("Configuração Carregada!", ShadowToast.getTextOfLatestToast())
        assertArranged(activity)
    }

    @Test
    fun anInvalidFileLoadsNothing() {
        val activity = AppHost.launch().get()
        // "tracks" is a number instead of an array, so parsing fails and nothing is applied.
        val invalid = folder.newFile("invalid.json").apply { writeText("{\"tracks\": 3}") }
        answer(activity, R.id.btnLoadConfig, Intent.ACTION_OPEN_DOCUMENT, invalid)
        assertEquals("Arquivo inválido", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.track(2).toggleActive.isChecked)

        invalid.copyTo(File(activity.getExternalFilesDir("Saves"), "invalid.json"))
        activity.findViewById<View>(R.id.btnLoadConfig).performClick()
        idle()
        latestDialog().pick("invalid.json")
        // The same content loaded from the list gives a different message, and track 2 stays off
        // in both cases.
        assertEquals("Error loading file", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.track(2).toggleActive.isChecked)
    }
}
