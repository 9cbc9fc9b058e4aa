package com.syrolin.audiobooks.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.player.CloudExplorerState

// Recomposition restart block; the trailing ints are the Compose changed and default flags.
class CloudAccountPanelRestartLambda(
    val `$account`: CloudAccount,
    val `$vaultAccount`: HaRiVaultAccount,
    val `$explorerState`: CloudExplorerState,
    val `$category`: MediaCategory,
    val `$value`: Long,
    val `$text`: String,
    val `$onAction6`: Function1<*, *>,
    val `$onAction7`: Function1<*, *>,
    val `$onAction8`: Function0<*>,
    val `$onAction9`: Function0<*>,
    val `$onAction10`: Function0<*>,
    val `$onAction11`: Function1<*, *>,
    val `$onAction12`: Function2<*, *, *>,
    val `$onAction13`: Function1<*, *>,
    val `$onAction14`: Function1<*, *>,
    val `$onAction15`: Function1<*, *>,
    val `$onAction16`: Function2<*, *, *>,
    val `$onAction17`: Function1<*, *>,
    val `$onAction18`: Function0<*>,
    val `$modifier`: Modifier,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$default`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Twenty values at ten per int need $changed and $changed1. $default holds one bit per
        // parameter left to its default. It is forwarded as received so a restart keeps using
        // those defaults.
        cloudAccountPanelRestart(
            `$account`, `$vaultAccount`, `$explorerState`, `$category`, `$value`, `$text`, `$onAction6`, `$onAction7`, `$onAction8`, `$onAction9`,
            `$onAction10`, `$onAction11`, `$onAction12`, `$onAction13`, `$onAction14`, `$onAction15`, `$onAction16`, `$onAction17`, `$onAction18`, `$modifier`,
            `$changed`, `$changed1`, `$default`, composer, changed,
        )
    }
}
