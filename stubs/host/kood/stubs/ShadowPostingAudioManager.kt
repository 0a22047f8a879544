package kood.stubs

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/**
 * Host stand-in for the system's delivery of audio device changes, as a Robolectric shadow
 * (Robolectric's own calls each [AudioDeviceCallback] on the thread that changed the devices, so the
 * player's own callback, registered for its playback thread, failed on the main one). Each callback
 * gets the change on the handler it was registered with, else on the main looper, as on a phone.
 */
@Implements(AudioManager::class)
class ShadowPostingAudioManager : ShadowAudioManager() {
    private val posting = mutableMapOf<AudioDeviceCallback, AudioDeviceCallback>()

    @Implementation
    override fun registerAudioDeviceCallback(callback: AudioDeviceCallback, handler: Handler?) {
        val on = handler ?: Handler(Looper.getMainLooper())
        val poster = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                on.post { callback.onAudioDevicesAdded(added) }
            }

            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                on.post { callback.onAudioDevicesRemoved(removed) }
            }
        }
        posting[callback] = poster
        super.registerAudioDeviceCallback(poster, handler)
    }

    @Implementation
    override fun unregisterAudioDeviceCallback(callback: AudioDeviceCallback) {
        posting.remove(callback)?.let { super.unregisterAudioDeviceCallback(it) }
    }
}
