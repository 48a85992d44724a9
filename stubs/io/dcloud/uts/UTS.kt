// Stand-in for the script runtime's io.dcloud.uts classes, which no registry serves: only the
// members that this project calls, written from its callers.
package io.dcloud.uts

import android.util.Log

open class UTSObject

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

/** A script Map; built from [key, value] pairs. */
open class Map<K, V>() : LinkedHashMap<K, V>() {
    @Suppress("UNCHECKED_CAST")
    constructor(entries: List<List<Any?>>) : this() {
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }
}

/** An object whose declared properties and set values form its JSON. */
open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    fun set(key: String, value: Any?) {
        val field = JSON.fieldsOf(javaClass, UTSJSONObject::class.java).find { it.name == key }
        if (field != null) field.set(this, value) else values[key] = value
    }

    internal fun toMap(): kotlin.collections.Map<String, Any?> =
        JSON.fieldsOf(javaClass, UTSJSONObject::class.java).associate { it.name to it.get(this) } + values
}

/** A parsed field that must be present and not null. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

open class UTSError(message: String) : Exception(message)

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }

    fun warn(vararg args: Any?) {
        Log.w("console", args.joinToString(" "))
    }
}

private fun Number.isIntegral() = this is Int || this is Long || this is Short || this is Byte

operator fun Number.compareTo(other: Number): Int =
    if (isIntegral() && other.isIntegral()) toLong().compareTo(other.toLong())
    else toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number?, b: Number?): Boolean =
    if (a == null || b == null) a == b else a.compareTo(b) == 0

fun Number.toString(radix: Int): String {
    val value = toDouble()
    return if (isIntegral() || value == Math.floor(value) && !value.isInfinite()) java.lang.Long.toString(toLong(), radix)
    else value.toString()
}

fun resolveUTSKeyIterator(ids: IntArray): Iterable<Int> = ids.asIterable()
