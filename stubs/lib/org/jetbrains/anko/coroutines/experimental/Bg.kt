/*
 * Stand-in for anko-coroutines' bg (org.jetbrains.anko.coroutines.experimental), which no
 * registry serves for a current Kotlin. It runs the block on kotlinx-coroutines' IO threads.
 */
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> bg(block: () -> T): Deferred<T> = GlobalScope.async(Dispatchers.IO) { block() }
