/*
 * Turns a grid index into the content type that the caller's function gives for that item.
 */
package com.prinolix.iptv

class AvatarGridContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
