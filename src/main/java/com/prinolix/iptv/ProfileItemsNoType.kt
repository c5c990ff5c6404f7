/*
 * Reports null as the content type for every profile index.
 */
package com.prinolix.iptv

class ProfileItemsNoType(
    private val items: List<UserProfile>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
