// Stand-in for the script runtime's JSON object, handing on to Gson.
package io.dcloud.uts

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.Type

object JSON {
    private val gson = GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create()

    /** The parsed value, or null when the text doesn't parse or a @JsonNotNull field is missing. */
    inline fun <reified T> parse(text: String): T? = parse(text, object : TypeToken<T>() {}.type)

    @PublishedApi
    internal fun <T> parse(text: String, type: Type): T? = try {
        gson.fromJson<T>(text, type)?.takeIf { complete(it) }
    } catch (e: JsonParseException) {
        null
    }

    fun stringify(value: Any?): String = gson.toJson(if (value is UTSJSONObject) value.toMap() else value)

    private fun complete(value: Any?): Boolean = when (value) {
        is Collection<*> -> value.all { complete(it) }
        is UTSObject -> fieldsOf(value.javaClass, UTSObject::class.java).all {
            val field = it.get(value)
            if (field == null) !it.isAnnotationPresent(JsonNotNull::class.java) else complete(field)
        }
        else -> true
    }

    /** The instance fields declared below [top] in [type]'s class chain. */
    internal fun fieldsOf(type: Class<*>, top: Class<*>): List<Field> =
        generateSequence(type) { it.superclass }.takeWhile { it != top }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.name.contains('$') }
            .onEach { it.isAccessible = true }
            .toList()
}
