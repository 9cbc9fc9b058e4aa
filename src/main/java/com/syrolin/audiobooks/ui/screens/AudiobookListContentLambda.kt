package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.MediaCategory

/**
 * MutableState fields are kept as holders, not read values, so whoever reads them later gets the
 * current value rather than the one at capture.
 */
class AudiobookListContentLambda(
    val `$isGridMode`: Boolean,
    val `$otherFlag`: Boolean,
    val `$text`: String,
    val `$filteredLocal`: List<*>,
    val `$authGate`: Boolean,
    val `$context`: Audiobook,
    val `$isSelectionMode`: Boolean,
    val `$secondList`: List<*>,
    val `$thirdList`: List<*>,
    val `$fourthList`: List<*>,
    val `$firstState`: MutableState<*>,
    val `$onAction11`: Function1<*, *>,
    val `$secondState`: MutableState<*>,
    val `$onAction13`: Function4<*, *, *, *, *>,
    val `$thirdState`: MutableState<*>,
    val `$fourthState`: MutableState<*>,
    val `$value`: Long,
    val `$onAction17`: Function1<*, *>,
    val `$onAction18`: Function1<*, *>,
    val `$onAction19`: Function2<*, *, *>,
    val `$onAction20`: Function0<*>,
    val `$fifthState`: MutableState<*>,
    val `$map`: Map<*, *>,
    val `$onAction23`: Function1<*, *>,
    val `$onAction24`: Function1<*, *>,
    val `$onAction25`: Function1<*, *>,
    val `$onAction26`: Function1<*, *>,
    val `$sixthState`: MutableState<*>,
    val `$category`: MediaCategory,
    val `$seventhState`: MutableState<*>,
    val `$onAction30`: Function2<*, *, *>,
    val `$onAction31`: Function1<*, *>,
    val `$onAction32`: Function1<*, *>,
    val `$onAction33`: Function1<*, *>,
    val `$eighthState`: MutableState<*>,
    val `$onAction35`: Function1<*, *>,
    val `$onAction36`: Function1<*, *>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // All thirty-seven fields go in declaration order with scope last. Many share a type
        // (Function1, MutableState), so a swapped pair still compiles but passes the wrong
        // callback or state.
        audiobookListContent(
            `$isGridMode`, `$otherFlag`, `$text`, `$filteredLocal`, `$authGate`, `$context`, `$isSelectionMode`, `$secondList`, `$thirdList`, `$fourthList`,
            `$firstState`, `$onAction11`, `$secondState`, `$onAction13`, `$thirdState`, `$fourthState`, `$value`, `$onAction17`, `$onAction18`, `$onAction19`,
            `$onAction20`, `$fifthState`, `$map`, `$onAction23`, `$onAction24`, `$onAction25`, `$onAction26`, `$sixthState`, `$category`, `$seventhState`,
            `$onAction30`, `$onAction31`, `$onAction32`, `$onAction33`, `$eighthState`, `$onAction35`, `$onAction36`, scope,
        )
    }
}
