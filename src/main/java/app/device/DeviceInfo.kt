/*
 * Derives a hashed device identifier from MediaDrm, checks granted permissions, and hex-encodes
 * byte arrays for that hash.
 */
package app.device

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.os.Build
import java.security.MessageDigest
import java.util.UUID

/**
 * Returns the 64-character lowercase hex SHA-256 of the DRM device unique ID, or null if any step
 * throws.
 */
fun deviceId(): String? {
  val minCloseVersion = Build.VERSION_CODES.P // Android P 9 / 28
  val widevineUuid = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
  var widevineDrm: MediaDrm? = null
  return try {
    widevineDrm = MediaDrm(widevineUuid)
    val widevineId = widevineDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(widevineId)
    digest.digest().toHexString()
  } catch (e: Exception) {
    null
  } finally {
    // If the MediaDrm constructor threw, widevineDrm stays null and neither call runs.
    if (Build.VERSION.SDK_INT >= minCloseVersion) {
      widevineDrm?.close()
    } else {
      widevineDrm?.release()
    }
  }
}

fun hasPermission(context: Context, permission: String): Boolean =
  context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

fun ByteArray.toHexString(): String {
  // Each byte becomes two lowercase hex digits, so -1 formats as ff; an empty array yields an
  // empty string.
  return joinToString("") { "%02x".format(it) }
}
