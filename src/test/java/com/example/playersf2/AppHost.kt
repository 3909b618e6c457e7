package com.example.playersf2

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.example.playersf2.host.AudioOutputs
import com.example.playersf2.host.MidiKeyboard
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The start: attaches the host stand-ins, starts MainActivity as Android's launcher does, lets its
 * startup work finish, writes a PNG of the screen to target/ and finishes the activity.
 * Run with `mvn -q test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
class AppHost {

    @Test
    fun start() {
        val activity = launch().get()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png")
        activity.finish()
    }

    companion object {
        /** Attaches the stand-ins, then starts the launcher activity and waits out its startup. */
        fun launch(): ActivityController<MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            AudioEngine.instance?.stop() // the engine of an earlier start, if any
            MidiKeyboard.attach()
            AudioOutputs.attach(app.getSystemService(AudioManager::class.java))
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
            settle(controller.get())
            return controller
        }

        /** Runs the main looper until the activity's background work is done and posted back. */
        fun settle(activity: MainActivity) {
            val deadline = System.currentTimeMillis() + 10_000
            do {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                val loading = ReflectionHelpers.getField<AlertDialog?>(activity, "loadingDialog")
            } while (loading?.isShowing == true && System.currentTimeMillis() < deadline)
        }
    }
}
