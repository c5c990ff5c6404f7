/*
 * Gives a key for a list index by passing both the index and its profile to the caller's function.
 */
package com.prinolix.iptv

class ProfileItemsKey(
    private val key: Function2<Int, UserProfile, Any>,
    private val items: List<UserProfile>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(index, items[index])
}
