/*
 * Derives a display label and a color resource id from the completion flag; only 1 counts as done,
 * so null or 0 read as incomplete.
 */
@file:JvmName("UserActivitiesKt")

package com.caldevik.android.model

import com.caldevik.android.R

/**
 * For example, type "visit" with the flag at 1 gives "Completed VISIT", and a null type prints
 * "null".
 */
fun UserActivities.formattedTitle(): String = "${if (isCompleted()) "Completed " else "Incomplete "}${type?.toUpperCase()}"

fun UserActivities.getTitleColor(): Int = if (isCompleted()) R.color.colorPrimaryDark else R.color.colorRed

fun TaskStatus.isComplete(): Boolean = is_completed == 1

fun UserActivities.isCompleted(): Boolean = is_completed == 1
