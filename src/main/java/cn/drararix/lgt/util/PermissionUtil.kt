/*
 * Reduces a permission request's grant results to one yes or no, for callers that asked for
 * several permissions at once.
 */
package cn.drararix.lgt.util

import android.content.pm.PackageManager

object PermissionUtil {
    /**
     * True only when every result is granted; an empty result (a canceled request) is not.
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
