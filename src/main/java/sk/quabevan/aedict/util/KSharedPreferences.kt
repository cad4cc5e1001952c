/*
 * Acts as a property delegate over SharedPreferences, using the property name as the key unless
 * one is given. getValue reads the stored value, falls back to the default, and converts the
 * result to the reified type. setValue runs the validator first and then writes the value. Ints,
 * longs, shorts, bytes and the array types are stored as strings, so the read side parses strings
 * back into those types. Both directions lock on the prefs object, and the builder functions
 * return modified copies.
 */
package sk.quabevan.aedict.util

import android.content.SharedPreferences

import java.lang.reflect.Modifier
import java.util.zip.GZIPInputStream

import kotlin.reflect.KProperty

import net.iharder.Base64

data class KSharedPreferences(val prefs: SharedPreferences, val key: String? = null, val default: Any? = null, val validator: (Any?) -> Unit = {}) {
   fun default(default: Any) = copy(default = default)
   fun key(key: String) = copy(key = key)
   fun validator(validator: (Any?) -> Unit) = copy(validator = validator)

   inline operator fun <reified R : Any?> getValue(thisRef: Any?, property: KProperty<*>): R {
      val key = key ?: property.name
      // When neither a stored value nor a default exists, the delegate yields null without any
      // conversion.
      val def = synchronized(prefs) { prefs.all.get(key) ?: default ?: return null as R }

      val clazz = R::class.java
      val converted = when {
         // An enum is stored by name, while a numeric default is treated as an ordinal into the
         // enum constants.
         clazz.isEnum ->
            (when (def) {
               is String -> Enums.enumValueOf(clazz, def)
               is Number -> clazz.enumConstants[def.toInt()]
               else -> def
            })

         // The value arrives as a String when it was written by setValue, and it passes through
         // unchanged when it is a non-string default.
         R::class == Int::class -> {
            if (def is String) def.toInt() else def
         }

         R::class == Float::class ||
         R::class == String::class -> def

         // Reads a short from its stored string, or narrows an Int default.
         R::class == Short::class -> if (def is String) def.toShort() else (def as Int).toShort()

         R::class == Byte::class -> if (def is String) def.toByte() else (def as Int).toByte()

         R::class == Boolean::class -> def

         R::class == Long::class -> {
            if (def is String) def.toLong() else def
         }

         R::class == IntArray::class -> toIntArray(def as String)

         R::class == BooleanArray::class -> toBooleanArray(def as String)

         // Reverses boxToString by decoding the Base64 string, gunzipping it, and reading the
         // declared final class from the result.
         Boxable::class.java.isAssignableFrom(R::class.java) -> {
            require(R::class.java.isFinal) { "jputils/AndroidUtils.kt/KSharedPreferences.getValue(): ${R::class.java} is not final" }
            GZIPInputStream(Base64.InputStream((def as String).toByteArray(Charsets.US_ASCII).inputStream())).use {
               Boxables.read(R::class.java as Class<Boxable>, it)
            }
         }

         else -> throw RuntimeException("jputils/AndroidUtils.kt/KSharedPreferences.getValue(): Unsupported type ${R::class}")
      }
      return converted as R
   }

   // Splits on '|' and drops blank pieces, so an empty string gives an empty array, and null input
   // gives null.
   fun toIntArray(str: String?) = str?.split('|')?.filterNotBlank()?.map { it.toInt() }?.toIntArray()
   fun toBooleanArray(str: String?): BooleanArray? {
      val ar = toIntArray(str) ?: return null
      // first item is the array size, the rest are indices of the true items
      return BooleanArray(ar[0]).also { for (i in 1 until ar.size) it[ar[i]] = true }
   }

   fun booleanArrayToString(value: BooleanArray): String {
      var index = 1
      // One slot holds the size and one slot holds each true index, so [F,T,F,T,F] becomes
      // "5|1|3".
      val ar = IntArray(value.count { it } + 1).also {
         it[0] = value.size
         value.forEachIndexed { j, b -> if (b) it[index++] = j }
      }
      return ar.joinToString("|")
   }

   inline operator fun <reified R : Any?> setValue(thisRef: Any?, property: KProperty<*>, value: R) {
      validator(value)
      val key = key ?: property.name
      synchronized(prefs) { prefs.edit().let {
         when {
            value is Enum<*> ->
               it.putString(key, value.name)

            // Removing the key makes the next read fall back to the default.
            value == null ->
               it.remove(key)

            value is Boolean -> it.putBoolean(key, value)
            value is Float -> it.putFloat(key, value)
            value is String -> it.putString(key, value)
            // Numeric values other than Float are saved as strings, which matches the string
            // parsing in getValue.
            value is Int -> it.putString(key, value.toString())
            value is Long -> it.putString(key, value.toString())
            value is Short -> it.putString(key, value.toString())
            value is Byte -> it.putString(key, value.toString())
            value is IntArray -> it.putString(key, value.joinToString("|"))
            value is BooleanArray -> it.putString(key, booleanArrayToString(value))

            value is Boxable -> {
               require(R::class.java.isFinal) { "jputils/AndroidUtils.kt/KSharedPreferences.setValue(): ${R::class.java} is not final" }
               it.putString(key, boxToString(value, true))
            }

            else -> throw IllegalArgumentException("jputils/AndroidUtils.kt/KSharedPreferences.setValue(): Key $key: unsupported value of type ${(value as Any).javaClass}: $value")
         }
         // apply() queues the write asynchronously, so no I/O result is reported here.
         it.apply()
      } }
   }
}

/**
 * These are the entry points, and each one creates a delegate with at most one field preset.
 */
val SharedPreferences.kotlin: KSharedPreferences get() = KSharedPreferences(this)
fun SharedPreferences.key(key: String) = KSharedPreferences(this, key = key)
fun SharedPreferences.default(default: Any) = KSharedPreferences(this, default = default)

val Class<*>.isFinal: Boolean get() = Modifier.isFinal(modifiers)
