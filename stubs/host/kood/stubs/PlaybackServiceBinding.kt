package kood.stubs

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.fenberex.kood.music.player.playback.service.PlaybackService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Host stand-in for Android binding the app's PlaybackService when a MediaController connects:
 * Robolectric binds no service by itself. As a JUnit rule it creates the service, hands its binder
 * to every bindService for the service's component (as the manifest's intent filter would), and
 * destroys it afterwards, which releases its media session, whose id the next service reuses.
 */
class PlaybackServiceBinding : ExternalResource() {
    private val service = Robolectric.buildService(PlaybackService::class.java)

    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        val binder = service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    override fun after() {
        service.destroy()
    }
}
