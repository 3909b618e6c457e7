// Stand-in for a device's audio output: Robolectric's AudioTrack drops write(short[]), the
// engine's call. This shadow keeps the samples of the newest stream, taking them at the stream's
// sample rate as a real device does, so a run can see what was rendered.
package com.example.playersf2.host

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var startNanos = 0L
    private var framesTaken = 0L

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        if (framesTaken == 0L) {
            startNanos = System.nanoTime()
            playing = this
        }
        if (playing === this) synchronized(Speaker) {
            if (samples.size < count + size) samples = samples.copyOf(maxOf(2 * samples.size, count + size))
            data.copyInto(samples, count, offset, offset + size)
            count += size
            lastWriteSize = size
        }
        framesTaken += size
        val wait = startNanos + framesTaken * 1_000_000_000L / track.sampleRate - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        return size
    }

    companion object {
        private var samples = ShortArray(1 shl 16)
        private var count = 0
        @Volatile
        private var playing: Speaker? = null

        /** The size of the last buffer written, in samples. */
        @Volatile
        var lastWriteSize = 0
            private set

        /** Returns the samples written since the last call, and forgets them. */
        fun take(): ShortArray = synchronized(Speaker) {
            samples.copyOf(count).also { count = 0 }
        }
    }
}
