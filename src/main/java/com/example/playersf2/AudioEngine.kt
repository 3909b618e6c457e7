/*
 * Plays MIDI-style note events through one mono 16-bit AudioTrack at 48 kHz, rendering each buffer
 * on a dedicated urgent-priority thread. When the native playersf2 library loads, SoundFont
 * loading, preset selection, volume and note events go through JNI and native code renders each
 * buffer. Otherwise a Kotlin parser lists presets and a map of sine oscillators stands in for the
 * synthesizer. Callers load SoundFonts and mark tracks active, call start() before notes are
 * heard, and call stop() to end the render thread and release the track. Per-track state lives in
 * eight-slot arrays, so track indices must be 0 to 7 wherever those arrays are touched.
 */
package com.example.playersf2

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlin.math.sin

class AudioEngine(private val context: Context) {
    companion object {
        /**
         * Holds the most recently constructed engine, because each constructor overwrites it in
         * the first init block.
         */
        var instance: AudioEngine? = null
    }

    init {
        instance = this
    }

    // MIDI Activity Callback for UI Visualization
    interface MidiActivityListener {
        /**
         * Called from playNote with active true and the volume-scaled velocity, and from stopNote
         * with active false and velocity 0. It runs on whichever thread calls those methods.
         */
        fun onNoteActivity(trackIndex: Int, active: Boolean, velocity: Int)
    }
    var midiActivityListener: MidiActivityListener? = null

    // Map: TrackIndex -> List of Presets
    private val trackPresets = mutableMapOf<Int, List<Sf2Parser.Sf2Preset>>()
    /**
     * Indexed by track 0 to 7. The value scales velocity in playNote and is also pushed to native
     * code by setVolume.
     */
    private val trackVolumes = FloatArray(8) { 0.8f } // Default to 0.8
    /**
     * Tracks start inactive, so playNote drops every note until setTrackActive(index, true) is
     * called.
     */
    private val trackActive = BooleanArray(8) { false }

    // JNI & Native
    private var isNativeLoaded = false
    
    // Synthesizer Config
    private val sampleRate = 48000
    /**
     * Read from preferences in start(). It sizes the render buffer in mono frames and is passed to
     * nativeInit, so a change only takes effect on the next start().
     */
    var bufferSizeFrames = 192 // Default, updated from settings
    private var audioTrack: AudioTrack? = null
    /**
     * Written by start() and stop() on the caller's thread and read on every loop pass by the
     * render thread. Clearing it lets the loop finish its current buffer and exit.
     */
    @Volatile private var isRunning = false
    private var audioThread: Thread? = null

    // Output Routing
    var currentOutputDevice: AudioDeviceInfo? = null
    
    // Track -> path of the loaded SoundFont
    private val loadedSoundFonts = mutableMapOf<Int, String>()

    // Fallback Synthesizer State (Sine Wave)
    private data class NoteOscillator(
        val freq: Double,
        val amplitude: Double,
        var phase: Double
    )
    
    // Active Notes mapped by NoteNumber
    // Key: TrackIndex * 1000 + NoteNumber (to allow multi-track polyphony simulation)
    private val activeNotes = ConcurrentHashMap<Int, NoteOscillator>()
    
    // JNI Methods
    private external fun nativeInit(sampleRate: Int, framesPerBuffer: Int)
    private external fun nativeLoadSf2(trackIndex: Int, path: String): Boolean
    private external fun nativeLoadSf2Fd(trackIndex: Int, fd: Int): Boolean
    private external fun nativeNoteOn(trackIndex: Int, key: Int, vel: Int)
    private external fun nativeNoteOff(trackIndex: Int, key: Int)
    private external fun nativeSetVolume(trackIndex: Int, volume: Float)
    private external fun nativeSetTestTone(enabled: Boolean)
    /**
     * The render loop calls this once per pass with its zeroed buffer and buffer.size, then writes
     * that same buffer to the AudioTrack.
     */
    private external fun nativeProcess(buffer: ShortArray, frames: Int)
    private external fun nativeGetPresetCount(trackIndex: Int): Int
    private external fun nativeGetPresetName(trackIndex: Int, index: Int): String
    private external fun nativeSetPreset(trackIndex: Int, bank: Int, preset: Int)
    private external fun nativeGetActivePreset(trackIndex: Int): Int
    private external fun nativeGetPresetsFromFile(path: String): Array<String>?
    
    private var javaTestTone = false
    
    /**
     * Switches only the native tone, and does nothing without the native library. The Kotlin-side
     * tone is controlled separately by setJavaTestTone.
     */
    fun setTestTone(enabled: Boolean) {
        if (isNativeLoaded) {
            nativeSetTestTone(enabled)
        }
    }
    
    /**
     * Returns 0 without the native library, because the fallback keeps no selected preset.
     */
    fun getActivePresetIndex(trackIndex: Int): Int {
        if (!isNativeLoaded) return 0 // No preset selection in fallback
        return nativeGetActivePreset(trackIndex)
    }
    
    /**
     * Indices in the returned list are positions in the file's preset order, not bank or program
     * numbers. A null array from native code yields an empty list.
     */
    fun getPresetsFromFile(path: String): List<Preset> {
        // Without the native library the file's presets are read in file order, as loadSf2 caches them.
        if (!isNativeLoaded) return Sf2Parser.parsePresets(File(path)).mapIndexed { index, preset -> Preset(index, preset.name) }
        val names = nativeGetPresetsFromFile(path) ?: return emptyList()
        return names.mapIndexed { index, name -> Preset(index, name) }
    }

    /**
     * Runs after the property initializers above, so isNativeLoaded turns true only once this
     * block succeeds; every other method branches on that flag.
     */
    init {
        try {
            System.loadLibrary("playersf2")
            isNativeLoaded = true
            Log.i("AudioEngine", "Native library loaded successfully.")
        } catch (e: UnsatisfiedLinkError) {
            Log.w("AudioEngine", "Native library not found. Using fallback synthesizer.")
            isNativeLoaded = false
        }
    }

    fun start() {
        val prefs = context.getSharedPreferences("PlayerSf2Prefs", Context.MODE_PRIVATE)
        // The saved buffer size is read here so that nativeInit and the render buffer both use the
        // same value.
        bufferSizeFrames = prefs.getInt("buffer_size_frames", 192)
        
        Log.d("AudioEngine", "Starting Audio Engine. Buffer Size: $bufferSizeFrames frames")

        if (isNativeLoaded) {
            nativeInit(sampleRate, bufferSizeFrames)
        }

        // The track's internal buffer is sized to the platform minimum in bytes, independent of
        // bufferSizeFrames, which only sets how many samples each write pushes.
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        
        Log.d("AudioEngine", "AudioTrack Min Buffer Size: $minBufferSize bytes")
        
        try {
            val builder = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(minBufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
            
            // Add Low Latency Performance Mode (Only available on API 26+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            }

            audioTrack = builder.build()

            // On failure the track is released and the method returns before isRunning is set, so
            // no render thread starts.
            if (audioTrack?.state != AudioTrack.STATE_INITIALIZED) {
                Log.e("AudioEngine", "AudioTrack Initialization FAILED")
                audioTrack?.release()
                return
            }
            
            // FORCE MAX VOLUME
            audioTrack?.setVolume(AudioTrack.getMaxVolume())
            
            audioTrack?.play()
            Log.d("AudioEngine", "AudioTrack Started. State: ${audioTrack?.state}")
            
            isRunning = true

            // Each pass zeroes the buffer, then fills it from the Java test tone, the native
            // renderer or the sine fallback, in that priority order. It logs a level check and
            // writes the buffer; the blocking stream write paces the loop to the playback rate.
            audioThread = Thread {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
                Log.d("AudioEngine", "Render Thread Priority set to URGENT_AUDIO")
                
                try {
                    // The output is mono, so each short is one frame.
                    val buffer = ShortArray(bufferSizeFrames)
                    var testPhase = 0.0
                    var framesProcessed = 0L

                    while (isRunning && !Thread.currentThread().isInterrupted) {
                        try {
                            // Clear buffer
                            for (i in buffer.indices) buffer[i] = 0

                            if (javaTestTone) {
                                for (i in buffer.indices) {
                                    // At 48000 Hz the phase advances 2π·440/48000 ≈ 0.0576 rad per
                                    // sample, giving a 440 Hz tone at amplitude 10000 of the 32767
                                    // full scale.
                                    testPhase += (2.0 * Math.PI * 440.0) / sampleRate
                                    if (testPhase > 2.0 * Math.PI) testPhase -= 2.0 * Math.PI
                                    val sample = (sin(testPhase) * 10000).toInt().toShort()
                                    buffer[i] = sample
                                }
                            } else if (isNativeLoaded) {
                                nativeProcess(buffer, buffer.size)
                            } else {
                                // Software Synth Fallback
                                if (activeNotes.isNotEmpty()) {
                                    for (i in buffer.indices) {
                                        var mixedSample = 0.0
                                        // activeNotes is a ConcurrentHashMap, so notes added or
                                        // removed by playNote and stopNote during this iteration
                                        // do not throw. Each oscillator keeps its phase across
                                        // buffers.
                                        val oscillators = activeNotes.values
                                        for (osc in oscillators) {
                                            mixedSample += osc.amplitude * sin(osc.phase)
                                            osc.phase += (2.0 * Math.PI * osc.freq) / sampleRate
                                            if (osc.phase > 2.0 * Math.PI) osc.phase -= 2.0 * Math.PI
                                        }
                                        // The sum is clamped to the 16-bit range: seven notes at
                                        // 5000 peak can reach 35000, which becomes 32767.
                                        if (mixedSample > 32767) mixedSample = 32767.0
                                        if (mixedSample < -32768) mixedSample = -32768.0
                                        buffer[i] = mixedSample.toInt().toShort()
                                    }
                                }
                            }
                            
                            // Diagnostics: Check buffer amplitude every ~1 second
                            framesProcessed += buffer.size
                            // This is true once per sampleRate frames. With 192-frame buffers,
                            // 48000/192 = 250 passes, so framesProcessed reaches 48000, 96000 and
                            // so on with remainder 0. For sizes that do not divide 48000, the
                            // remainder still drops below buffer.size each time a multiple of
                            // 48000 is crossed.
                            if (framesProcessed % sampleRate < buffer.size) {
                                var maxAmp = 0
                                for (sample in buffer) {
                                    val s = sample.toInt()
                                    val abs = if (s < 0) -s else s
                                    if (abs > maxAmp) maxAmp = abs
                                }
                                Log.d("AudioEngine", "Buffer Max Amp: $maxAmp | JavaTest: $javaTestTone")
                            }

                            // A negative return is an AudioTrack error code. A null track counts
                            // as 0 written and the loop carries on.
                            val written = audioTrack?.write(buffer, 0, buffer.size) ?: 0
                            if (written < 0) {
                                Log.e("AudioEngine", "AudioTrack Write Error: $written")
                            }
                        } catch (e: Exception) {
                            // Errors in one pass are logged and the loop continues with the next
                            // buffer; only the outer catch ends the thread.
                            Log.e("AudioEngine", "Error in Audio Loop", e)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("AudioEngine", "Audio Thread Crash", e)
                }
            }
            audioThread?.start()
            
            // Re-apply routing if set
            currentOutputDevice?.let { setPreferredOutputDevice(it) }
        } catch (e: Exception) {
            Log.e("AudioEngine", "Error starting AudioEngine", e)
        }
    }

    /**
     * Read by the render thread at the start of each buffer, where it takes priority over both the
     * native renderer and the sine fallback.
     */
    fun setJavaTestTone(enabled: Boolean) {
        javaTestTone = enabled
        Log.i("AudioEngine", "Java Test Tone: $enabled")
    }

    fun stop() {
        Log.d("AudioEngine", "Stopping Audio Engine")
        isRunning = false
        try {
            // Waits at most 500 ms. Stop and release follow even if the thread is still running,
            // and any exception from them is discarded.
            audioThread?.join(500) // Use a timeout to prevent hard block
            audioTrack?.stop()
            audioTrack?.release()
        } catch (e: Exception) {}
    }

    /**
     * Only the native path can load from a descriptor. Without it this returns false and caches no
     * presets, unlike loadSf2.
     */
    fun loadSf2Fd(trackIndex: Int, fd: Int): Boolean {
        Log.d("AudioEngine", "Loading SF2 from FD for track $trackIndex")
        return if (isNativeLoaded) {
            nativeLoadSf2Fd(trackIndex, fd)
        } else {
            false
        }
    }

    /**
     * Replaces the track's preset cache so that setPreset resolves indices against this native
     * listing. Without native code it returns an empty list and leaves the cache untouched.
     */
    fun loadPresetsFromNative(trackIndex: Int): List<Sf2Parser.Sf2Preset> {
        if (!isNativeLoaded) return emptyList()
        val count = nativeGetPresetCount(trackIndex)
        val list = mutableListOf<Sf2Parser.Sf2Preset>()
        for (i in 0 until count) {
            val name = nativeGetPresetName(trackIndex, i)
            // Index is used as presetId, with bank -1 as a marker
            list.add(Sf2Parser.Sf2Preset(name, -1, i))
        }
        trackPresets[trackIndex] = list
        return list
    }

    /**
     * On native success the preset cache is refreshed from native code. In the fallback, true is
     * returned whenever parsing does not throw; a missing file caches no presets but still records
     * the path.
     */
    fun loadSf2(trackIndex: Int, path: String): Boolean {
        Log.d("AudioEngine", "Loading SF2 for track $trackIndex from $path")
        
        if (isNativeLoaded) {
            val success = nativeLoadSf2(trackIndex, path)
            if (success) {
                loadPresetsFromNative(trackIndex)
            }
            return success
        } else {
            // Fallback: Parse presets using Kotlin
            try {
                val file = File(path)
                if (file.exists()) {
                    val presets = Sf2Parser.parsePresets(file)
                    trackPresets[trackIndex] = presets
                    Log.d("AudioEngine", "Parsed ${presets.size} presets")
                }
                loadedSoundFonts[trackIndex] = path
                return true
            } catch (e: Exception) {
                return false
            }
        }
    }

    /**
     * Returns display strings from the cached presets in cache order, so list position i is the
     * presetIndex that setPreset expects.
     */
    fun getPresets(trackIndex: Int): List<String> {
        val presets = trackPresets[trackIndex] ?: return emptyList() // Return empty if not loaded
        return presets.map { it.toString() }
    }

    /**
     * An index inside the cached list sends that entry's bank and presetId. Any other index, or a
     * missing cache, sends bank -1 with the raw index. Without native code only the log line runs.
     */
    fun setPreset(trackIndex: Int, presetIndex: Int) {
        val presets = trackPresets[trackIndex]
        if (presets != null && presetIndex >= 0 && presetIndex < presets.size) {
            val preset = presets[presetIndex]
            Log.i("AudioEngine", "Applying Bank: ${preset.bank}, Preset: ${preset.presetId}")
            if (isNativeLoaded) {
                nativeSetPreset(trackIndex, preset.bank, preset.presetId)
            }
        } else {
            // Direct fallback
            Log.i("AudioEngine", "Applying Direct Index: $presetIndex")
            if (isNativeLoaded) {
                nativeSetPreset(trackIndex, -1, presetIndex)
            }
        }
    }

    fun setVolume(trackIndex: Int, volume: Float) {
        // A trackIndex outside 0..7 throws here, before native code is reached.
        trackVolumes[trackIndex] = volume
        if (isNativeLoaded) {
            nativeSetVolume(trackIndex, volume)
        }
    }

    fun setTrackActive(trackIndex: Int, active: Boolean) {
        // Inactive tracks drop notes in playNote, but stopNote is not gated, so notes already
        // sounding can still be released.
        trackActive[trackIndex] = active
    }

    /**
     * The device is stored before routing is tried. If no track exists yet, routing success is
     * logged as false, and start() applies the device later.
     */
    fun setPreferredOutputDevice(device: AudioDeviceInfo) {
        currentOutputDevice = device
        Log.i("AudioEngine", "Routing Audio to: ${device.productName}")
        try {
            val success = audioTrack?.setPreferredDevice(device) ?: false
            Log.i("AudioEngine", "Routing success: $success")
        } catch (e: Exception) {
            Log.e("AudioEngine", "Routing failed", e)
        }
    }

    /**
     * Example: velocity 100 at volume 0.8 gives effective velocity 80. The UI sees 80, native code
     * gets 100, and the fallback plays amplitude 5000·80/127 ≈ 3150.
     */
    fun playNote(trackIndex: Int, note: Int, velocity: Int) {
        if (!trackActive[trackIndex]) return // Ignore notes for inactive tracks

        // Apply Volume
        val effectiveVelocity = (velocity * trackVolumes[trackIndex]).toInt()
        
        // Notify UI
        midiActivityListener?.onNoteActivity(trackIndex, true, effectiveVelocity)

        if (isNativeLoaded) {
            // Raw velocity; the native track volume is set via nativeSetVolume
            nativeNoteOn(trackIndex, note, velocity)
        } else {
             // A zero effective velocity adds no oscillator, although the UI has already been told
             // the note is active.
             if (effectiveVelocity > 0) {
                // Equal temperament from A4: note 69 is 440 Hz, note 81 is 880 Hz and note 60 is
                // about 261.6 Hz.
                val freq = 440.0 * (2.0.pow((note - 69.0) / 12.0))
                val amplitude = 5000 * (effectiveVelocity / 127.0)
                val key = trackIndex * 1000 + note
                // Repeating a held note replaces its oscillator and restarts its phase at 0.
                activeNotes[key] = NoteOscillator(freq, amplitude, 0.0)
            }
        }
    }

    /**
     * Not gated by trackActive; the UI always gets active false with velocity 0.
     */
    fun stopNote(trackIndex: Int, note: Int) {
        midiActivityListener?.onNoteActivity(trackIndex, false, 0)

        if (isNativeLoaded) {
            nativeNoteOff(trackIndex, note)
        } else {
            val key = trackIndex * 1000 + note
            // Removing the entry by the same track*1000+note key silences that note from the next
            // rendered sample.
            activeNotes.remove(key)
        }
    }
}
