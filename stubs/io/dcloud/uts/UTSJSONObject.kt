// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: a JSON object whose
// fields come out as a JavaScript-like Map.
package io.dcloud.uts

open class UTSJSONObject(private val fields: kotlin.collections.Map<String, Any?> = emptyMap()) {
	fun toMap(): Map<String, Any?> = Map(LinkedHashMap(fields))
}

/** A JavaScript Map: forEach hands each value first and its key second. */
class Map<K, V>(private val entries: kotlin.collections.Map<K, V>) {
	fun forEach(callback: (value: V, key: K) -> Unit) {
		entries.forEach { (key, value) -> callback(value, key) }
	}
}
