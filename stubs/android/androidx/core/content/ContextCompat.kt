/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core), which is published only on
 * Google's Maven repository. Only the member the SDK calls is here: checkSelfPermission.
 */
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {

    /**
     * Asks the Context whether this process holds [permission]; returns
     * PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
    }
}
