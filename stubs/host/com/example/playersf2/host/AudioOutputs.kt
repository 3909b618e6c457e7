// Stand-in for a device's attached audio outputs, of which Robolectric lists none: a built-in
// speaker and a USB headset, each with its own id and product name.
package com.example.playersf2.host

import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

object AudioOutputs {
    const val SPEAKER_ID = 2
    const val USB_HEADSET_ID = 3

    fun attach(audioManager: AudioManager) {
        shadowOf(audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, SPEAKER_ID, "Built-in Speaker"), false)
        shadowOf(audioManager).addOutputDevice(output(AudioDeviceInfo.TYPE_USB_HEADSET, USB_HEADSET_ID, "USB Headset"), false)
    }

    // The builder gives every device id 0 and the same name; the port's own fields are set instead.
    private fun output(type: Int, id: Int, name: String): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val port = ReflectionHelpers.getField<Any>(device, "mPort")
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        ReflectionHelpers.setField(port, "mName", name)
        return device
    }
}
