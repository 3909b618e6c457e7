package com.example.playersf2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.example.playersf2.databinding.ItemTrackBinding
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds; fails after five seconds. */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        Thread.sleep(10)
    }
}

/** Answers the document picker that the activity started last with this document; returns the picker's intent. */
fun MainActivity.answerPicker(document: Uri): Intent {
    val picker = shadowOf(this).nextStartedActivityForResult.intent
    shadowOf(this).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
    return picker
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

val AlertDialog.title get() = findViewById<android.widget.TextView>(R.id.alertTitle)!!.text.toString()

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    idle()
}

fun AlertDialog.pick(item: String) {
    val list = listView!!
    val position = (0 until list.count).first { list.getItemAtPosition(it).toString() == item }
    list.performItemClick(null, position, position.toLong())
    idle()
}

fun AlertDialog.items() = listView!!.let { list -> (0 until list.count).map { list.getItemAtPosition(it).toString() } }

/** The views of type T below this one, in layout order. */
inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

fun View.tree(): List<View> = listOf(this) + (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList())

fun MainActivity.track(index: Int): ItemTrackBinding =
    ItemTrackBinding.bind(findViewById(listOf(R.id.track1, R.id.track2, R.id.track3, R.id.track4,
        R.id.track5, R.id.track6, R.id.track7, R.id.track8)[index]))

fun libraryDir() = File(RuntimeEnvironment.getApplication().filesDir, "virtual_instruments").apply { mkdirs() }

/** Writes a small SoundFont: RIFF "sfbk" with an INFO list, then a pdta list whose phdr holds the presets and EOP. */
fun writeSf2(file: File, vararg presets: String): File {
    val phdr = ByteBuffer.allocate(38 * (presets.size + 1)).order(ByteOrder.LITTLE_ENDIAN)
    (presets.toList() + "EOP").forEachIndexed { i, name ->
        phdr.put(name.toByteArray().copyOf(20)).putShort(i.toShort()).putShort(0).put(ByteArray(14))
    }
    val pdta = chunk("LIST", "pdta".toByteArray() + chunk("phdr", phdr.array()))
    val info = chunk("LIST", "INFO".toByteArray() + chunk("ifil", byteArrayOf(2, 0, 1, 0)))
    file.writeBytes(chunk("RIFF", "sfbk".toByteArray() + info + pdta))
    return file
}

private fun chunk(id: String, body: ByteArray): ByteArray =
    ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByteArray()).putInt(body.size).put(body).array()

/** Positive-going zero crossings per second, at the engine's 48 kHz. */
fun frequency(samples: ShortArray): Double =
    (1 until samples.size).count { samples[it - 1] < 0 && samples[it] >= 0 } * 48_000.0 / samples.size
