/*
 * Builds the body of a dialog for connecting storage accounts. It offers a login button, then a
 * three-tab row whose selected index picks one of three input panels: config text or a config
 * file, a Google client ID and secret, or a local folder with shared-link and WebDAV fields. Every
 * field reads from and writes to a MutableState the caller passes in, and every button only fires
 * a caller-supplied callback. Typed values therefore live outside this class, and the caller
 * decides what to do with them. The class parses nothing and validates nothing.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrolin.audiobooks.ui.theme.EmeraldOffline
import com.syrolin.audiobooks.ui.theme.TextSecondary

/**
 * Holds three click callbacks, one flag and twelve state holders, all owned by the caller. Each
 * holder is read while composing and written from a field's change handler. Any write recomposes
 * the readers, so the caller sees each keystroke at once, and the same values come back when the
 * dialog is rebuilt.
 */
internal class MultiAccountConnectDialogBody(
    private val onOpenHaRiLoginSync: () -> Unit,
    private val onPickConfigFile: () -> Unit,
    private val onPickLocalFolder: () -> Unit,
    private val hasOAuth: Boolean,
    private val tab: MutableIntState,
    private val rawText: MutableState<String>,
    private val clientId: MutableState<String>,
    private val clientSecret: MutableState<String>,
    private val sharedLink: MutableState<String>,
    private val sharedTitle: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val wdUrl: MutableState<String>,
    private val wdName: MutableState<String>,
    private val wdUser: MutableState<String>,
    private val wdPass: MutableState<String>
) {
    /**
     * As an operator invoke, an instance is called like a function, for example dialog(), and only
     * from composable code. Nothing is remembered here, so each call draws straight from the
     * current state values.
     */
    @Composable
    operator fun invoke() {
        // The column scrolls because the third tab stacks up to eight text fields plus the
        // buttons. rememberScrollState keeps the scroll offset across recompositions, so the
        // column does not jump back to the top while the user types.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
                // === NÚT ĐĂNG NHẬP HaRi LOGIN ===
                Button(
                    onOpenHaRiLoginSync,
                    Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldOffline)
                ) {
                    // Auth icon placeholder
                    Text(text = "🔑", fontSize = 16.sp)
                // Button content is laid out in a row, so this width spacer sets the gap between
                // the icon text and the label.
                Spacer(Modifier.width(6.dp))
                Text("Đăng nhập HaRi Login (Google Drive)", fontWeight = FontWeight.Bold)
                    }
                // === TAB CHỌN NGUỒN NHẬP ===
                Spacer(
                    Modifier.height(
                        10.dp
                    )
                )
                // The list order fixes the tab indices at 0, 1 and 2. The when below matches those
                // numbers, so reordering or adding tabs means changing its branches to match.
                val tabs = listOf("📝 Config / JSON", "🔑 Google", "💾 Local / Link")
                // The row reads tab.intValue here, so a tab change made elsewhere also moves the
                // highlight.
                TabRow(
                    selectedTabIndex = tab.intValue
                ) {
                            for ((i, title) in tabs.withIndex()) {
                                Tab(
                                    tab.intValue == i, {
                                        // A tap only writes the index. The resulting recomposition
                                        // swaps the panel below. Values typed into the other
                                        // panels stay in their holders, so switching tabs and back
                                        // keeps them.
                                        tab.intValue =
                                            i
                                    },
                                    text = {
                                    Text(
                                        title,
                                        fontSize =    12.sp
                                    )
                                        }
                                )
                            }
                }
                Spacer(
                    Modifier.height(
                        10.dp
                    )
                )
                // There is no else branch. Any value of tab outside 0 to 2 shows the tab row and
                // nothing beneath it.
                when (tab.intValue) {
                            0 -> {
                                // === CONFIG / JSON ===
                                Text("Nhập cùng lúc NHIỀU tài khoản Google Drive từ file rclone.conf hoặc credentials.json:",
                                    color = TextSecondary,
                                    fontSize = 12.sp
                                )
                                Spacer(
                                    Modifier.height(
                                        8.dp
                                    )
                                )
                                // Picking the file and reading it happen in the caller's callback.
                                // Nothing here fills rawText from the chosen file.
                                FilledTonalButton(onPickConfigFile, Modifier.fillMaxWidth()) {
                                    Text("Chọn file rclone.conf / JSON")
                                }
                                Spacer(
                                    Modifier.height(
                                        8.dp
                                    )
                                )
                                // Holds pasted config text as-is. minLines 4 and maxLines 7 make
                                // the field start four lines tall and grow to seven, after which
                                // it scrolls inside itself.
                                OutlinedTextField(
                                    rawText.value,
                                    {
                                        rawText.value =
                                            it
                                    },
                                    Modifier.fillMaxWidth(),
                                    placeholder = {
                                        Text(
                                            "Hoặc dán nội dung rclone.conf vào đây. Nội dung dạng nhiều [account-name] = NHIỀU TÀI KHOẢN Google Drive.",
                                            color = TextSecondary
                                        )
                                    },
                                    maxLines = 7,
                                    minLines = 4)
                            }

                            1 -> {
                                // === GOOGLE LOGIN ===
                                    Text("Đăng nhập từng tài khoản Google qua trình duyệt (bấm nhiều lần để thêm tài khoản thứ 2, 3, 4...):",
                                        color = TextSecondary,
                                        fontSize = 12.sp
                                    )
                                    Spacer(
                                        Modifier.height(
                                            8.dp
                                        )
                                    )
                                    // Client ID and secret are single-line, so a newline in pasted
                                    // text is not kept as a line break, and both are stored as
                                    // typed.
                                    OutlinedTextField(
                                        clientId.value,
                                        {
                                            clientId.value = it
                                        },
                                        Modifier.fillMaxWidth(),
                                        label = { Text("Google Drive Client ID") },
                                        singleLine = true)
                                    Spacer(
                                        Modifier.height(
                                            6.dp
                                        )
                                    )
                                    OutlinedTextField(
                                        clientSecret.value,
                                        {
                                            clientSecret.value =
                                                it
                                        },
                                        Modifier.fillMaxWidth(),
                                        label = {
                                            Text("Google Drive Client Secret")
                                        },
                                        singleLine = true)
                            }

                            // This branch contains everything down to the end of the when: the
                            // folder button, the shared-link fields, the optional API key and the
                            // WebDAV fields. None of them appear on tabs 0 or 1.
                            2 -> {
                                // === LOCAL FOLDER ===
                                Button(
                                    onPickLocalFolder,
                                    Modifier.fillMaxWidth()
                                ) {
                                    Text("Chọn thư mục trên thiết bị")
                                }
                // Spacing and a caption split the folder button from the link fields that follow.
                Spacer(Modifier.height(10.dp))
            Text("Dán Link Thư mục Google Drive:", color = TextSecondary, fontSize = 12.sp)
                    OutlinedTextField(
                        sharedLink.value,
                        {
                            sharedLink.value =
                                it
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text(
                            "Link thư mục Google Drive")
                        },
                        singleLine = true
                    )
                    // The title is stored separately from the link. An empty value is kept as an
                    // empty string.
                    OutlinedTextField(
                        sharedTitle.value,
                        {
                            sharedTitle.value =
                                it
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text(
                            "Tên (họa sĩ, series...)")
                        },
                        singleLine = true
                    )
                    // API key field only when no OAuth client is available
                    if (!hasOAuth) {
                        // The check uses hasOAuth, a plain constructor value rather than state, so
                        // whether this field shows changes only when a new instance is built.
                        // While hidden, apiKey keeps whatever value it already had.
                        OutlinedTextField(
                            apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(), label = { Text(
                                "Google API Key")
                            },
                            singleLine = true
                        )
                    }
            Spacer(Modifier.height(10.dp))
            // The WebDAV group sits below the Google link fields on the same tab, not on a tab of
            // its own.
            Text("Hoặc WebDAV:", color = TextSecondary, fontSize = 12.sp)
                    OutlinedTextField(
                        wdUrl.value, { wdUrl.value = it }, Modifier.fillMaxWidth(), label = { Text(
                            "WebDAV URL")
                        },
                        singleLine = true
                    )
                    // Remaining WebDAV fields appear once a URL is entered
                    if (wdUrl.value.isNotBlank()) {
                        // The test is isNotBlank, so a URL of only spaces keeps these fields
                        // hidden. Clearing the URL hides them again, but wdName, wdUser and wdPass
                        // keep their earlier values.
                        OutlinedTextField(
                            wdName.value, { wdName.value = it }, Modifier.fillMaxWidth(), label = { Text(
                                "Tên hiển thị")
                            },
                            singleLine = true
                        )
                        OutlinedTextField(
                            wdUser.value, { wdUser.value = it }, Modifier.fillMaxWidth(), label = { Text(
                                "Tên đăng nhập")
                            },
                            singleLine = true
                        )
                        // Like the other fields, this one writes each edit straight into wdPass
                        // for the caller to read.
                        OutlinedTextField(
                            wdPass.value, { wdPass.value = it }, Modifier.fillMaxWidth(), label = { Text(
                                "Mật khẩu")
                            },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation()
                        )
                    }
                            }
                }
        }
    }
}
