/*
 * Provides lazy view lookups by id, resolved on first access without locking, so access must
 * follow inflation on one thread.
 */
@file:JvmName("ViewBindings")
package com.veldetia.smpl.support

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View

fun <T : View> AppCompatActivity.findViewOf(id: Int) : Lazy<T> = lazy(LazyThreadSafetyMode.NONE) {findViewById<View>(id) as T}

fun <T : View> RecyclerView.ViewHolder.findViewOf(view:View, id: Int) : Lazy<T> = lazy(LazyThreadSafetyMode.NONE) {view.findViewById<View>(id) as T}
