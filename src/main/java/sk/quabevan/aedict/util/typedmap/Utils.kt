/*
 * Lets an AbstractTypedMap back Kotlin properties by the property's name. Reading converts the
 * stored value to the requested type through the map's typed accessors. Writing stores enums as
 * their ordinal byte and everything else through putSupportedObject. Enum reads accept either the
 * enum instance or that ordinal byte, so both ways of storing an enum read back correctly.
 */
package sk.quabevan.aedict.util.typedmap

import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import java.util.BitSet

/**
 * An absent value gives null through orNull() or the isPresent check; a non-enum type outside the
 * listed ones throws RuntimeException.
 */
inline operator fun <reified R : Any> AbstractTypedMap<*>.getValue(thisRef: Any?, property: KProperty<*>): R {
    val value = this[property.name]

    val cls: KClass<*> = R::class
    val javaCls = cls.java
    val enumConstants = javaCls.enumConstants
    if (javaCls.isEnum) {
        // enums are stored either as the enum value itself or as its ordinal byte
        return (if (!value.isPresent) null else {
            if (javaCls.isInstance(value.value)) value.value
            else enumConstants[value.byteValue().get().toInt()]
        }) as R
    }

    return (when (cls) {
        Int::class -> value.integer()
        Float::class -> value.floatValue()
        String::class -> value.string()
        Short::class -> value.shortValue()
        Byte::class -> value.byteValue()
        Boolean::class -> value.bool()
        Long::class -> value.longValue()
        ByteArray::class -> value.byteArray()
        BitSet::class -> value.bitSet()
        else -> throw RuntimeException("AbstractTypedMap.getValue(): Unsupported type ${cls}")
    }).orNull() as R
}

fun AbstractTypedMap<*>.default(defaultValue: Any): DefaultValTypedMap = DefaultValTypedMap(this, defaultValue)

operator fun AbstractTypedMap<*>.setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
    if (value is Enum<*>) {
        // enums are stored as their ordinal, which must fit into a byte
        if (value.ordinal > Byte.MAX_VALUE) {
            throw IllegalArgumentException("Parameter value: invalid value $value: has ordinal of ${value.ordinal}")
        }
        putByte(property.name, value.ordinal.toByte())
    } else {
        putSupportedObject(property.name, value)
    }
}

val KProperty<*>.getterMethodName: String
    get() = when {
        // For example, "isEnabled" is returned unchanged, while "count" becomes "getCount".
        name.startsWith("is") -> name
        else -> "get${name[0].uppercaseChar()}${name.substring(1)}"
    }
