package com.prinolix.iptv

/**
 * Every item gets a null key, so the grid identifies cells by position.
 */
object AvatarItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
