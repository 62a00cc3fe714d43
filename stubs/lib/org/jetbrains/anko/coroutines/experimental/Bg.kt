/*
 * Stand-in for anko-coroutines (org.jetbrains.anko.coroutines.experimental), which no registry
 * serves for a current Kotlin: its background pool and bg, on kotlinx-coroutines' IO threads.
 */
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

val POOL: CoroutineContext = Dispatchers.IO

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> bg(block: () -> T): Deferred<T> = GlobalScope.async(Dispatchers.IO) { block() }
