/*
 * Stand-in for the 0.x kotlinx.coroutines.experimental API, which does not compile with a current
 * Kotlin: async hands on to kotlinx-coroutines 1.7.
 */
package kotlinx.coroutines.experimental

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async as launchAsync
import kotlin.coroutines.CoroutineContext

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> async(context: CoroutineContext, block: suspend CoroutineScope.() -> T): Deferred<T> =
        GlobalScope.launchAsync(context, block = block)
