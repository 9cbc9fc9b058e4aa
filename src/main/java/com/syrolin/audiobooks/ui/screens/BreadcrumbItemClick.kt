package com.syrolin.audiobooks.ui.screens

/**
 * Click handler that selects the breadcrumb at [idx].
 */
internal class BreadcrumbItemClick(private val onBreadcrumb: (Int) -> Unit, private val idx: Int) : () -> Unit {
    /**
     * The index is fixed at construction, so each instance always reports the same breadcrumb.
     */
    override fun invoke() { onBreadcrumb(idx) }
}
