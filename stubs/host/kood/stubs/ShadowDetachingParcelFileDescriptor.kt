package kood.stubs

import android.os.ParcelFileDescriptor
import android.util.CloseGuard
import java.io.FileDescriptor
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

/**
 * Host stand-in for Android's ParcelFileDescriptor.detachFd, as a Robolectric shadow (Robolectric's
 * own reaches Android-only FileDescriptor members). It hands the real file descriptor number to its
 * new owner, such as a native library, which closes it: the descriptor object stays referenced so
 * the JVM never closes the number, and the ParcelFileDescriptor counts as closed, its close guard
 * too. Tests name it in `@Config(shadows = [ShadowDetachingParcelFileDescriptor::class])`.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowDetachingParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int {
        val number = getFd()
        detached += getFileDescriptor()
        ReflectionHelpers.setField(this, "closed", true)
        // A descriptor from a content resolver wraps the provider's, whose guard is the open one.
        val real = ReflectionHelpers.getField<ParcelFileDescriptor>(this, "realObject")
        val owner = ReflectionHelpers.getField<ParcelFileDescriptor?>(real, "mWrapped") ?: real
        ReflectionHelpers.getField<CloseGuard>(owner, "mGuard").close()
        return number
    }

    private companion object {
        val detached: MutableList<FileDescriptor> = Collections.synchronizedList(mutableListOf())
    }
}
