// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: the console and the
// JavaScript number helpers that the modules import.
package io.dcloud.uts

object console {
	fun error(vararg args: Any?) {
		System.err.println(args.joinToString(" "))
	}
}

fun numberEquals(a: Number?, b: Number?): Boolean =
	if (a == null || b == null) a == b else a.toDouble() == b.toDouble()

infix fun Number.and(other: Number): Number = toInt() and other.toInt()

/** The value as JavaScript writes it: whole numbers without ".0", in the given radix. */
fun toString(value: Any?, radix: Number? = 10): String {
	if (value !is Number) return value.toString()
	val number = value.toDouble()
	val base = radix?.toInt() ?: 10
	return if (number % 1.0 == 0.0 && kotlin.math.abs(number) < 1e21) number.toLong().toString(base) else number.toString()
}

fun toString_number_nullable(value: Any?, radix: Number? = 10): String = toString(value, radix)
