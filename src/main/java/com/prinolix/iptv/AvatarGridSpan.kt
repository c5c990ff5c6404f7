/*
 * Computes a grid item's span by passing the span scope and the item at that index to the caller's
 * function.
 */
package com.prinolix.iptv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AvatarGridSpan(
    private val span: Function2<Any, Any, GridItemSpan>,
    private val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
