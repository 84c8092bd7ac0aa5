/*
 * Holds one news article and its images as a Parcelable value that can be passed between Android
 * components.
 */
package com.caldevik.android.model

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class News(
    var id: Int? = 0,
    var title: String? = "",
    var date: String? = "",
    var author: String? = "",
    var content: String? = "",
    var short_description: String? = "",
    var is_featured: String? = "",
    var created_at: String? = "",
    var updated_at: String? = "",
    var article_image: List<ArticleImage> = emptyList(),
    var type: String = "news_default"
): Parcelable
