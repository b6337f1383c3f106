/*
 * Covers two helpers: toHexString on byte arrays, and deviceId, which is null when MediaDrm cannot
 * be created for its scheme. A Robolectric shadow simulates such a device.
 */
package app.device

import android.app.Application
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

/** A device whose MediaDrm supports no scheme, as one without Widevine. */
@Implements(MediaDrm::class)
class NoWidevineMediaDrm {
    /**
     * Robolectric runs __constructor__ in place of MediaDrm's constructor, so every MediaDrm
     * creation throws, whatever the UUID.
     */
    @Implementation
    protected fun __constructor__(uuid: UUID) {
        throw UnsupportedSchemeException("unsupported scheme $uuid")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceInfoTest {

    @Test
    fun toHexStringGivesTwoLowercaseDigitsPerByte() {
        // Each byte becomes two lowercase digits, high nibble first, read as unsigned: 1 gives
        // "01", -128 gives "80" and -1 gives "ff".
        assertEquals("00017f80ff0a", byteArrayOf(0, 1, 127, -128, -1, 10).toHexString())
        assertEquals("", ByteArray(0).toHexString())
    }

    @Test
    @Config(shadows = [NoWidevineMediaDrm::class])
    fun deviceIdIsNullWithoutWidevine() {
        assertNull(deviceId())
    }
}
