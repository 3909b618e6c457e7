/*
 * Turns incoming MIDI bytes into AudioEngine note calls by scanning the buffer from offset for
 * status bytes. Note On and Note Off are forwarded once for each index 0 through 7, Control Change
 * messages are stepped over whole, and every other byte is skipped one at a time.
 */
package com.example.playersf2

import android.media.midi.MidiReceiver

class Sf2MidiReceiver(private val audioEngine: AudioEngine) : MidiReceiver() {
    override fun onSend(data: ByteArray?, offset: Int, count: Int, timestamp: Long) {
        if (data == null) return
        var i = offset
        while (i < offset + count) {
            val status = data[i].toInt() and 0xFF
            when (status and 0xF0) {
                0x90 -> { // Note On
                    // Both data bytes must lie inside the buffer; if they are cut off, only the
                    // status byte is skipped.
                    if (i + 2 < offset + count) {
                        val note = data[i + 1].toInt()
                        val velocity = data[i + 2].toInt()
                        for (t in 0 until 8) {
                            // A Note On with velocity 0 is handled as a Note Off, as MIDI allows.
                            if (velocity > 0) {
                                audioEngine.playNote(t, note, velocity)
                            } else {
                                audioEngine.stopNote(t, note)
                            }
                        }
                        i += 3
                    } else i++
                }
                0x80 -> { // Note Off
                    if (i + 2 < offset + count) {
                        val note = data[i + 1].toInt()
                        for (t in 0 until 8) {
                            audioEngine.stopNote(t, note)
                        }
                        i += 3
                    } else i++
                }
                0xB0 -> { // Control Change: skipped, not applied
                    if (i + 2 < offset + count) {
                        i += 3
                    } else i++
                }
                else -> i++
            }
        }
    }
}
