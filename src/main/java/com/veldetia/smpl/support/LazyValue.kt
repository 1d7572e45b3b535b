package com.veldetia.smpl.support

/**
 * Holds a value created once, on the first [get], from the argument given then.
 */
open class LazyValue<out T, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var value: T? = null

    fun get(arg: A): T {
        val current = value
        if (current != null) return current
        return synchronized(this) {
            val again = value
            if (again != null) again
            else {
                val created = creator!!(arg)
                value = created
                creator = null
                created
            }
        }
    }
}
