@file:JvmName("a_2")

package a.c

import a.e.b_2

// Maps a primitive class to its boxed wrapper class; other classes are returned unchanged.
@Suppress("UNCHECKED_CAST")
public fun <T : Any> b_2<T>.a(): Class<T> {
    val type = (this as a.c.b.b_2).a()
    if (!type.isPrimitive) {
        return type as Class<T>
    }
    return when (type.name) {
        "boolean" -> java.lang.Boolean::class.java
        "byte" -> java.lang.Byte::class.java
        "char" -> java.lang.Character::class.java
        "short" -> java.lang.Short::class.java
        "int" -> java.lang.Integer::class.java
        "float" -> java.lang.Float::class.java
        "long" -> java.lang.Long::class.java
        "double" -> java.lang.Double::class.java
        "void" -> java.lang.Void::class.java
        else -> type
    } as Class<T>
}
