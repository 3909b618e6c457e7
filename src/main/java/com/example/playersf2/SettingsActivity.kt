/*
 * Settings screen that lists the device's audio outputs, its MIDI devices and a fixed set of
 * buffer sizes in spinners. It preselects the values last stored in the PlayerSf2Prefs shared
 * preferences and writes the chosen ones back when Save is pressed. Spinner positions are mapped
 * to devices through the audioDevices and midiDevices lists, so those lists must be filled before
 * selections are restored or read. A separate button cycles the AudioEngine's two test tones on
 * and off.
 */
package com.example.playersf2

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.playersf2.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    private lateinit var audioManager: AudioManager
    private lateinit var midiManager: MidiManager
    /**
     * Cycles 0, 1, 2 and back to 0 on each Test Audio click: 0 means both test tones are off, 1
     * turns on the tone set by setTestTone, and 2 turns on the one set by setJavaTestTone.
     */
    private var testState = 0

    /**
     * Frame counts offered in the buffer spinner; a spinner position is an index into this list,
     * both when restoring and when saving.
     */
    private val bufferSizes = listOf(64, 128, 192, 256, 512, 1024)

    // Lists to track device IDs matching spinner positions
    private val audioDevices = mutableListOf<AudioDeviceInfo>()
    /**
     * Rebuilt on each populate call; a placeholder spinner entry has no element here, and
     * saveSettings relies on that.
     */
    private val midiDevices = mutableListOf<MidiDeviceInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnTestAudio.setOnClickListener {
            // The button text names the mode the next click switches to: at state 0 it reads
            // Native because the next click enters state 1, the native tone.
            testState = (testState + 1) % 3
            when (testState) {
                0 -> { // Off
                    binding.btnTestAudio.text = "Test Audio (Native)"
                    // If AudioEngine.instance is null the ?. calls are skipped, but the state and
                    // label still advance.
                    AudioEngine.instance?.setTestTone(false)
                    AudioEngine.instance?.setJavaTestTone(false)
                }
                1 -> { // Native tone
                    binding.btnTestAudio.text = "Test Audio (Kotlin)"
                    AudioEngine.instance?.setTestTone(true)
                    AudioEngine.instance?.setJavaTestTone(false)
                }
                2 -> { // Java Tone
                    binding.btnTestAudio.text = "Stop Test"
                    AudioEngine.instance?.setTestTone(false)
                    AudioEngine.instance?.setJavaTestTone(true)
                }
            }
        }

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        midiManager = getSystemService(Context.MIDI_SERVICE) as MidiManager

        // Order matters: the populate calls set the spinner adapters and fill the device lists
        // that restoreSettings searches by id, so restoring first would find no index to select.
        populateAudioDevices()
        populateMidiDevices()
        populateBufferSizes()
        restoreSettings()

        // Save when clicking the Save button, then close this screen
        binding.btnSaveSettings.setOnClickListener {
            saveSettings()
            finish() // Closes the settings screen
        }
    }

    private fun populateBufferSizes() {
        // Position i shows bufferSizes[i] with a label such as 192 Frames.
        val bufferAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, bufferSizes.map { "$it Frames" })
        bufferAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerBufferSize.adapter = bufferAdapter
    }

    private fun restoreSettings() {
        val prefs = getSharedPreferences("PlayerSf2Prefs", Context.MODE_PRIVATE)

        // Restore Audio Output Selection
        val savedAudioId = prefs.getInt("audio_device_id", -1)
        // -1 means no audio device was saved, so the spinner keeps its initial selection; a saved
        // id whose device is no longer listed also leaves it unchanged.
        if (savedAudioId != -1) {
            val index = audioDevices.indexOfFirst { it.id == savedAudioId }
            if (index >= 0) binding.spinnerAudioOutput.setSelection(index)
        }

        // Restore MIDI Input Selection, so saving again keeps the saved device
        val savedMidiId = prefs.getInt("midi_device_id", -1)
        // With no saved id, -1 is searched for and matches only if a device reports that id;
        // otherwise indexOfFirst returns -1 and the selection is left alone.
        val midiIndex = midiDevices.indexOfFirst { it.id == savedMidiId }
        if (midiIndex >= 0) binding.spinnerMidiInput.setSelection(midiIndex)

        // Restore Buffer Size Selection
        val savedBuffer = prefs.getInt("buffer_size_frames", 192) // Default to 192
        // With nothing saved, 192 is used and found at index 2; a stored value not in bufferSizes
        // gives -1 and leaves the spinner unchanged.
        val bufferIndex = bufferSizes.indexOf(savedBuffer)
        if (bufferIndex >= 0) binding.spinnerBufferSize.setSelection(bufferIndex)
    }

    private fun populateAudioDevices() {
        audioDevices.clear()
        val allAudioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        audioDevices.addAll(allAudioDevices)

        // Each entry reads type label, a dash, then the product name, e.g. Speaker followed by the
        // built-in speaker's product name.
        val audioNames = audioDevices.map { "${typeNameCompact(it, it.type)} - ${it.productName}" }
        val audioAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, audioNames)
        audioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerAudioOutput.adapter = audioAdapter
    }

    /**
     * Maps a few AudioDeviceInfo type constants to short labels; any other type falls back to Dev(
     * plus the raw numeric type.
     */
    private fun typeNameCompact(device: AudioDeviceInfo, type: Int): String {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Headset"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Headphones"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB Headset"
            else -> "Dev($type)"
        }
    }

    private fun populateMidiDevices() {
        midiDevices.clear()
        midiDevices.addAll(midiManager.devices)

        val midiNames = midiDevices.map {
            // A device without a name property is shown as Unknown, prefixed by its numeric id.
            val name = it.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: "Unknown"
            "${it.id}: $name"
        }

        // With no devices the spinner shows one placeholder line at position 0 that has no
        // matching midiDevices element, so saveSettings skips storing a MIDI device.
        val spinnerItems = if (midiNames.isEmpty()) listOf("No MIDI Devices Found") else midiNames
        val midiAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerItems)
        midiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        binding.spinnerMidiInput.adapter = midiAdapter
        // The input and mixer spinners share one adapter and so list the same entries.
        binding.spinnerMidiMixer.adapter = midiAdapter
    }

    private fun saveSettings() {
        val prefs = getSharedPreferences("PlayerSf2Prefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        // Save Audio Output details
        val selectedAudioPos = binding.spinnerAudioOutput.selectedItemPosition
        // selectedItemPosition is -1 when nothing is selected, and the size check also rejects a
        // placeholder position; keys not written here keep their earlier stored values.
        if (selectedAudioPos >= 0 && selectedAudioPos < audioDevices.size) {
            val audioInfo = audioDevices[selectedAudioPos]
            editor.putInt("audio_device_id", audioInfo.id)
            editor.putString("audio_device_name", audioInfo.productName.toString())
        }

        // Save MIDI Input details
        val selectedMidiPos = binding.spinnerMidiInput.selectedItemPosition
        if (selectedMidiPos >= 0 && selectedMidiPos < midiDevices.size) {
            val deviceInfo = midiDevices[selectedMidiPos]
            editor.putInt("midi_device_id", deviceInfo.id)
            editor.putString("midi_device_name", deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME))
        }

        // Save Buffer Size frames
        val selectedBufferPos = binding.spinnerBufferSize.selectedItemPosition
        if (selectedBufferPos >= 0 && selectedBufferPos < bufferSizes.size) {
            editor.putInt("buffer_size_frames", bufferSizes[selectedBufferPos])
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the finish call right after does not lose the edits.
        editor.apply()
        Toast.makeText(this, "Settings Saved", Toast.LENGTH_SHORT).show()
    }
}
