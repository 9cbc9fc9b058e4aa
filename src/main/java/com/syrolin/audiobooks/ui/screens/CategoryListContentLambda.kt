package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.MediaCategory

/**
 * Holds what categoryListContent needs, so it can be passed as a LazyListScope receiver block.
 */
class CategoryListContentLambda(
    val `$isGridMode`: Boolean,
    val `$otherFlag`: Boolean,
    val `$settings`: AppSettings,
    val `$onAction3`: Function1<*, *>,
    val `$isSelectionMode`: MutableState<*>,
    val `$filteredLocal`: List<*>,
    val `$activeCategory`: MediaCategory,
    val `$secondList`: List<*>,
    val `$thirdList`: List<*>,
    val `$fourthList`: List<*>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Forwards fields in declaration order with scope last, which must match
        // categoryListContent's parameters.
        categoryListContent(
            `$isGridMode`, `$otherFlag`, `$settings`, `$onAction3`, `$isSelectionMode`, `$filteredLocal`, `$activeCategory`, `$secondList`, `$thirdList`, `$fourthList`,
            scope,
        )
    }
}
