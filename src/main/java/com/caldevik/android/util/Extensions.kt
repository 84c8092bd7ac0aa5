package com.caldevik.android.util

import android.support.v4.app.Fragment
import android.view.View
import java.util.Locale

/**
 * Every word starts with a capital and goes on in lower case: "john smith" and "JOHN SMITH" both
 * give "John Smith".
 */
fun String.capitalize(): String =
    split(" ").joinToString(" ") { word -> word.lowercase(Locale.getDefault()).replaceFirstChar { it.titlecase(Locale.getDefault()) } }

/**
 * The fragment's view, which must have been created by now.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
