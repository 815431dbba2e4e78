// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: a JavaScript-like promise
// that runs its function at once and settles once.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class UTSPromise<T>(executor: (resolve: (value: T) -> Unit, reject: (reason: Any?) -> Unit) -> Unit) {
	internal val deferred = CompletableDeferred<T>()

	init {
		executor({ deferred.complete(it) }, { deferred.completeExceptionally(it as? Throwable ?: Exception(it.toString())) })
	}
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred
