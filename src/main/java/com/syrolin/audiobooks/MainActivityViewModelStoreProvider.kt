/*
 * Supplies the activity's own ViewModelStore, read fresh on each invoke, as a zero-argument
 * function.
 */
package com.syrolin.audiobooks

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class MainActivityViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
