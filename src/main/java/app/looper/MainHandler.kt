/*
 * Builds a coroutine dispatcher on the main looper from an asynchronous Handler obtained by
 * reflection; if that throws, the shared dispatcher stays null.
 */
package app.looper

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

@Volatile
private var choreographer: Choreographer? = null

@JvmField
val handler: HandlerDispatcher? = runCatching {
    createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
}.getOrNull()

fun createHandler(looper: Looper, async: Boolean): Handler =
    if (async) {
        // createAsync is static, so the reflective call passes null as its receiver.
        val method =
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        (method(null, looper)) as Handler
    } else {
        Handler(looper)
    }
