/*
 * Content-type function that maps any lazy-list item to null.
 */
package com.prinolix.iptv

/**
 * Every item gets the null content type, so all cells share one type.
 */
object AvatarItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
