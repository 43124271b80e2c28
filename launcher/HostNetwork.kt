// The host's part: Android's HttpURLConnection sends PATCH, which the app's repositories use; the
// JDK's refuses any method outside its fixed list. This puts PATCH in that list in place of TRACE
// (pom.xml opens java.net to the tests for it). Used by the launcher and the tests.
package cat.penyafeed.app

import java.net.HttpURLConnection

object HostNetwork {
    fun allowPatch() {
        @Suppress("UNCHECKED_CAST")
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
