/* Stand-in for kotlinx.coroutines.experimental.android (see Async.kt): the main thread. */
package kotlinx.coroutines.experimental.android

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

val UI: CoroutineContext = Dispatchers.Main
