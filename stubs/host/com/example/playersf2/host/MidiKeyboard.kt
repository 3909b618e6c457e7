// Stand-in for Android's MIDI service, which Robolectric lacks, with one USB keyboard attached.
// Each opening of the keyboard's output port 0 gets the read end of its own FIFO; what the
// keyboard is told to play is written to every open port in the host's packet format by Android's
// own MidiInputPort, so the real MidiManager, MidiDevice and MidiOutputPort carry it to the app.
// A port that the app closes gets nothing more.
package com.example.playersf2.host

import android.content.Context
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

object MidiKeyboard {
    const val ID = 1
    const val NAME = "Stand-in Keyboard"

    private val ports = ConcurrentHashMap<IBinder, MidiInputPort>()

    private val info = MidiDeviceInfo(
        MidiDeviceInfo.TYPE_USB, ID, 0, 1, arrayOf(), arrayOf("out"),
        Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, NAME) }, false, MidiDeviceInfo.PROTOCOL_UNKNOWN
    )

    private val server = object : IMidiDeviceServer.Default() {
        override fun openOutputPort(token: IBinder?, portNumber: Int): FileDescriptor? {
            if (portNumber != 0) return null
            val fifo = File.createTempFile("keyboard", ".fifo").apply { delete(); deleteOnExit() }
            ProcessBuilder("mkfifo", fifo.path).start().waitFor()
            // Opened for reading and writing, a FIFO opens without waiting for its other end.
            val writer = MidiInputPort::class.java
                .getDeclaredConstructor(FileDescriptor::class.java, Int::class.javaPrimitiveType)
                .apply { isAccessible = true }
                .newInstance(RandomAccessFile(fifo, "rw").fd, 0)
            ports[token!!] = writer
            return RandomAccessFile(fifo, "rw").fd
        }

        override fun closePort(token: IBinder?) {
            ports.remove(token)?.close()
        }
    }

    /** Registers the MIDI service with the keyboard attached and no port open. */
    fun attach() {
        ports.clear()
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, object : IMidiManager.Default() {
            override fun getDevices() = arrayOf(info)
            override fun openDevice(token: IBinder?, device: MidiDeviceInfo?, callback: IMidiDeviceOpenCallback) {
                callback.onDeviceOpened(server, Binder())
            }
        })
    }

    fun press(note: Int, velocity: Int) = send(0x90, note, velocity)

    fun release(note: Int) = send(0x80, note, 0)

    private fun send(status: Int, note: Int, velocity: Int) {
        val message = byteArrayOf(status.toByte(), note.toByte(), velocity.toByte())
        ports.values.forEach { it.send(message, 0, message.size) }
    }
}
