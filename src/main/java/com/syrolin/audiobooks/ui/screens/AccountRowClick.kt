package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.CloudAccount

// Tapping the selected account closes the explorer; otherwise the account is opened in folder mode.
class AccountRowClick(
    private val isSelected: Boolean,
    private val onCloseExplorer: () -> Unit,
    private val onSelectAccountMode: (String, String) -> Unit,
    private val acc: CloudAccount
) : Function0<Unit> {
    /**
     * The choice rests only on isSelected, which the caller fixes when building this object.
     */
    override fun invoke() {
        if (isSelected) {
            onCloseExplorer()
        } else {
            // The mode is always the literal "folder", paired with the account id.
            onSelectAccountMode(acc.id, "folder")
        }
    }
}
