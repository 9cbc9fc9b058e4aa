package com.syrolin.audiobooks.ui.screens

import androidx.compose.runtime.Composer
import com.syrolin.audiobooks.player.VaultSyncUiState

// Recomposition restart block; the trailing ints are the Compose changed flags.
class VaultSyncRestartLambda(
    val `$count`: Int,
    val `$text`: String,
    val `$vaultState`: VaultSyncUiState,
    val `$firstFlag`: Boolean,
    val `$secondFlag`: Boolean,
    val `$onAction5`: Function0<*>,
    val `$onAction6`: Function3<*, *, *, *>,
    val `$onAction7`: Function1<*, *>,
    val `$onAction8`: Function1<*, *>,
    val `$onAction9`: Function1<*, *>,
    val `$onAction10`: Function1<*, *>,
    val `$onAction11`: Function1<*, *>,
    val `$onAction12`: Function1<*, *>,
    val `$onAction13`: Function1<*, *>,
    val `$onAction14`: Function1<*, *>,
    val `$onAction15`: Function1<*, *>,
    val `$onAction16`: Function1<*, *>,
    val `$onAction17`: Function1<*, *>,
    val `$changed`: Int,
    val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Compose calls this to restart the scope. composer and changed come from that restart and are
     * separate from the stored $changed and $changed1.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, and both changed ints are forwarded untouched. Compose packs
        // ten parameters per int, so the 18 values here need exactly two.
        vaultSyncRestart(
            `$count`, `$text`, `$vaultState`, `$firstFlag`, `$secondFlag`, `$onAction5`, `$onAction6`, `$onAction7`, `$onAction8`,
            `$onAction9`, `$onAction10`, `$onAction11`, `$onAction12`, `$onAction13`, `$onAction14`, `$onAction15`, `$onAction16`, `$onAction17`, `$changed`,
            `$changed1`, composer, changed,
        )
    }
}
