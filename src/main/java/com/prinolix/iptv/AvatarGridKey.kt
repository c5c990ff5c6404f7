/*
 * Turns a grid index into the caller's key for the item at that index.
 */
package com.prinolix.iptv

class AvatarGridKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
