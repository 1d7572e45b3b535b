@file:JvmName("a_2")

package a.c

import kotlin.reflect.KClass
import java.lang.Boolean as JavaBoolean
import java.lang.Byte as JavaByte
import java.lang.Character as JavaCharacter
import java.lang.Short as JavaShort
import java.lang.Integer as JavaInteger
import java.lang.Float as JavaFloat
import java.lang.Long as JavaLong
import java.lang.Double as JavaDouble
import java.lang.Void as JavaVoid

// Maps a primitive class to its boxed wrapper class; other classes are returned unchanged.
@Suppress("UNCHECKED_CAST")
public fun <T : Any> KClass<T>.a(): Class<T> {
    val type = (this as kotlin.jvm.internal.ClassBasedDeclarationContainer).jClass
    if (!type.isPrimitive) {
        return type as Class<T>
    }
    return when (type.name) {
        "boolean" -> JavaBoolean::class.java
        "byte" -> JavaByte::class.java
        "char" -> JavaCharacter::class.java
        "short" -> JavaShort::class.java
        "int" -> JavaInteger::class.java
        "float" -> JavaFloat::class.java
        "long" -> JavaLong::class.java
        "double" -> JavaDouble::class.java
        "void" -> JavaVoid::class.java
        else -> type
    } as Class<T>
}
