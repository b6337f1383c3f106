/*
 * Extension properties that read a package's version code and an activity's referrer URI.
 */
package app.device

import android.app.Activity
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT

val PackageInfo.versionCode: Number
  /**
   * From P on, the long version code is returned, otherwise the deprecated int field, so the type
   * is Number.
   */
  get () = if (SDK_INT >= Build.VERSION_CODES.P) {
    longVersionCode
  } else {
    @Suppress("DEPRECATION")
    versionCode
  }

val Activity.referrer: Uri?
  get () = referrer
