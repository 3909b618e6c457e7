/*
 * Covers the instrument library kept in filesDir/virtual_instruments. It tests importing a picked
 * file, deleting one through the library dialog, assigning a file's preset to a track in the track
 * dialog, and clearing a track. It also checks how Sf2Parser reads preset headers. Test files come
 * from writeSf2, so their preset names and order are known exactly. Import finishes in the
 * background, so importFrom waits with AppHost.settle until the loading dialog closes.
 */
package com.example.playersf2

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun importFrom(activity: MainActivity, uri: Uri) {
        activity.findViewById<View>(R.id.btnLibrary).performClick()
        idle()
        assertEquals("Biblioteca de Instrumentos", latestDialog().title)
        // The positive button opens the document picker, and answerPicker then answers it with the
        // given URI.
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, activity.answerPicker(uri).action)
        // Without this wait, the toast and library checks below would run before the import had
        // finished.
        AppHost.settle(activity)
    }

    @Test
    fun importCopiesTheFileIntoTheLibraryAndReadsItsPresets() {
        val activity = AppHost.launch().get()
        importFrom(activity, Uri.fromFile(writeSf2(folder.newFile("piano.sf2"), "Grand Piano", "Bright Piano")))
        assertEquals("Imported successfully!", ShadowToast.getTextOfLatestToast())
        assertTrue(File(libraryDir(), "piano.sf2").exists())
        // libraryPresets is keyed by file name, and each Preset index follows the phdr order,
        // starting at 0.
        assertEquals(listOf(Preset(0, "Grand Piano"), Preset(1, "Bright Piano")), activity.libraryPresets["piano.sf2"])

        // A URI to a file that does not exist still passes through the picker, and the import
        // reports failure.
        importFrom(activity, Uri.fromFile(File(folder.root, "missing.sf2")))
        assertEquals("Import failed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteRemovesTheFileAndListsTheRest() {
        writeSf2(File(libraryDir(), "a.sf2"), "A")
        writeSf2(File(libraryDir(), "b.sf2"), "B")
        val activity = AppHost.launch().get()
        activity.findViewById<View>(R.id.btnLibrary).performClick()
        idle()
        // Picking an entry, then confirming, deletes that file.
        latestDialog().pick("a.sf2")
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(File(libraryDir(), "a.sf2").exists())
        AppHost.settle(activity)
        // Advances the main looper's clock by 500 ms so that delayed posts run before the dialog
        // is read again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // The newest dialog is the library list again, now without a.sf2.
        assertEquals(listOf("b.sf2"), latestDialog().items())
    }

    /** Opens the track's dialog, picks the preset and applies, with the name typed if one is given. */
    private fun setUpTrack(activity: MainActivity, index: Int, preset: Int, typed: String? = null) {
        activity.track(index).textInstrumentName.performClick()
        idle()
        val dialog = latestDialog()
        assertEquals("Configurar Faixa ${index + 1}", dialog.title)
        // Index 1 is the second Spinner in layout order, which is where the helper sets the chosen
        // preset.
        dialog.window!!.decorView.all<Spinner>()[1].setSelection(preset)
        idle()
        // A typed name replaces the preset's name on the strip, as the checks of track 2 show.
        if (typed != null) dialog.window!!.decorView.all<EditText>().single().setText(typed)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun trackDialogLoadsTheChosenPresetOnTheTrack() {
        writeSf2(File(libraryDir(), "strings.sf2"), "Violin", "Cello")
        val activity = AppHost.launch().get()
        setUpTrack(activity, 1, preset = 1)
        assertEquals("Cello", activity.track(1).textInstrumentName.text.toString())
        // getPresets lists every preset of the loaded file in "bank:preset - name" form, not just
        // the selected one.
        assertEquals(listOf("000:000 - Violin", "000:001 - Cello"), AudioEngine.instance!!.getPresets(1))

        setUpTrack(activity, 2, preset = 0, typed = "Lead")
        assertEquals("Lead", activity.track(2).textInstrumentName.text.toString())
        // The typed name changes only the label. The engine still holds the same file's presets.
        assertEquals(listOf("000:000 - Violin", "000:001 - Cello"), AudioEngine.instance!!.getPresets(2))
    }

    @Test
    fun limparEmptiesTheTrackAndAVanishedFileIsReported() {
        writeSf2(File(libraryDir(), "strings.sf2"), "Violin")
        val activity = AppHost.launch().get()
        setUpTrack(activity, 0, preset = 0)
        activity.track(0).textInstrumentName.performClick()
        idle()
        // The neutral button clears the track back to "Vazio".
        latestDialog().press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Vazio", activity.track(0).textInstrumentName.text.toString())

        // The file is deleted after launch, so the dialog still opens but applying reports the
        // file as missing.
        File(libraryDir(), "strings.sf2").delete()
        setUpTrack(activity, 0, preset = 0)
        assertEquals("Arquivo não encontrado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun parserReadsThePresetHeadersOfSoundFontsOnly() {
        val presets = Sf2Parser.parsePresets(writeSf2(folder.newFile("x.sf2"), "Piano", "Organ", "Flute"))
        assertEquals(listOf("Piano", "Organ", "Flute"), presets.map { it.name })
        // presetId comes from the 16-bit number that writeSf2 stores after each name, which is 0,
        // 1 and 2 here.
        assertEquals(listOf(0, 1, 2), presets.map { it.presetId })
        // Sixty-four zero bytes do not form a SoundFont, and the parser returns an empty list
        // rather than throwing.
        assertEquals(emptyList<Sf2Parser.Sf2Preset>(), Sf2Parser.parsePresets(folder.newFile("y.wav").apply { writeBytes(ByteArray(64)) }))
    }
}
