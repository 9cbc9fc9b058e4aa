/*
 * Builds the dialog's confirm button: a click reads the shared tab index and the current
 * text-field states, then forwards their values to one of four callbacks. The label comes from a
 * MultiAccountConnectDialogButtonContent holding the same tab state, so label and action follow
 * the same selection. Field values are read at click time rather than captured when the object is
 * built, so later edits are always sent.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class MultiAccountConnectDialogConfirmButton(
    private val onPasteConfig: (String) -> Unit,
    private val onStartOAuth: (String, String) -> Unit,
    private val onSubmitSharedLink: (String, String, String) -> Unit,
    private val onConnectWebDav: (String, String, String, String) -> Unit,
    private val tab: MutableIntState,
    private val rawText: MutableState<String>,
    private val clientId: MutableState<String>,
    private val clientSecret: MutableState<String>,
    private val sharedLink: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val sharedTitle: MutableState<String>,
    private val wdUrl: MutableState<String>,
    private val wdName: MutableState<String>,
    private val wdUser: MutableState<String>,
    private val wdPass: MutableState<String>,
) {
    /**
     * Created once per instance and given the same tab state, so it keeps no selection of its own.
     */
    private val buttonContent = MultiAccountConnectDialogButtonContent(
        tab = tab,
    )

    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                confirm()
            },
            content = {
                buttonContent(this)
            },
        )
    }

    /**
     * An unknown tab index does nothing, and so does tab 2 when both the shared link and the
     * WebDAV URL are blank.
     */
    private fun confirm() {
        val selectedTab = tab.intValue
        when (selectedTab) {
            0 -> onPasteConfig(rawText.value)
            1 -> onStartOAuth(
                clientId.value,
                clientSecret.value
            )
            2 -> {
                // A shared link takes precedence; WebDAV is used only when no link is given.
                if (sharedLink.value.isNotBlank()) {
                    onSubmitSharedLink(
                        sharedLink.value,
                        apiKey.value,
                        sharedTitle.value,
                    )
                } else if (wdUrl.value.isNotBlank()) {
                    // Arguments go as name, URL, user, password, which differs from the order the
                    // fields are declared in.
                    onConnectWebDav(
                        wdName.value,
                        wdUrl.value,
                        wdUser.value,
                        wdPass.value,
                    )
                }
            }
        }
    }
}
