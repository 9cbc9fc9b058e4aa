package com.syrolin.audiobooks.ui.screens

import androidx.compose.runtime.Composer
import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.SleepTimerState
import com.syrolin.audiobooks.player.CloudExplorerState
import com.syrolin.audiobooks.player.UpgradeUiState
import com.syrolin.audiobooks.player.VaultSyncUiState

// Recomposition restart block; the trailing ints are the Compose changed flags.
class SingleScreenRestartLambda(
    val `$category`: MediaCategory,
    val `$filteredLocal`: List<*>,
    val `$secondList`: List<*>,
    val `$thirdList`: List<*>,
    val `$fourthList`: List<*>,
    val `$settings`: AppSettings,
    val `$sleepTimerState`: SleepTimerState,
    val `$explorerState`: CloudExplorerState,
    val `$fifthList`: List<*>,
    val `$isVideoMode`: Boolean,
    val `$text`: String,
    val `$vaultState`: VaultSyncUiState,
    val `$firstMap`: Map<*, *>,
    val `$upgradeState`: UpgradeUiState,
    val `$isPlayingSingle`: Boolean,
    val `$secondMap`: Map<*, *>,
    val `$extraFlag`: Boolean,
    val `$value`: Long,
    val `$onAction18`: Function1<*, *>,
    val `$onAction19`: Function1<*, *>,
    val `$onAction20`: Function0<*>,
    val `$onAction21`: Function0<*>,
    val `$onAction22`: Function0<*>,
    val `$onAction23`: Function1<*, *>,
    val `$onAction24`: Function3<*, *, *, *>,
    val `$onAction25`: Function3<*, *, *, *>,
    val `$onAction26`: Function4<*, *, *, *, *>,
    val `$onAction27`: Function2<*, *, *>,
    val `$onAction28`: Function0<*>,
    val `$onAction29`: Function1<*, *>,
    val `$onAction30`: Function2<*, *, *>,
    val `$onAction31`: Function1<*, *>,
    val `$onAction32`: Function1<*, *>,
    val `$onAction33`: Function0<*>,
    val `$onAction34`: Function2<*, *, *>,
    val `$onAction35`: Function2<*, *, *>,
    val `$onAction36`: Function2<*, *, *>,
    val `$onAction37`: Function1<*, *>,
    val `$onAction38`: Function4<*, *, *, *, *>,
    val `$onAction39`: Function3<*, *, *, *>,
    val `$onAction40`: Function1<*, *>,
    val `$onAction41`: Function1<*, *>,
    val `$onAction42`: Function1<*, *>,
    val `$onAction43`: Function2<*, *, *>,
    val `$onAction44`: Function1<*, *>,
    val `$onAction45`: Function1<*, *>,
    val `$onAction46`: Function1<*, *>,
    val `$onAction47`: Function1<*, *>,
    val `$onAction48`: Function1<*, *>,
    val `$onAction49`: Function1<*, *>,
    val `$onAction50`: Function1<*, *>,
    val `$onAction51`: Function0<*>,
    val `$onAction52`: Function0<*>,
    val `$onAction53`: Function0<*>,
    val `$onAction54`: Function0<*>,
    val `$onAction55`: Function0<*>,
    val `$onAction56`: Function2<*, *, *>,
    val `$onAction57`: Function1<*, *>,
    val `$onAction58`: Function2<*, *, *>,
    val `$onAction59`: Function1<*, *>,
    val `$onAction60`: Function2<*, *, *>,
    val `$onAction61`: Function2<*, *, *>,
    val `$onAction62`: Function1<*, *>,
    val `$onAction63`: Function1<*, *>,
    val `$onAction64`: Function1<*, *>,
    val `$onAction65`: Function1<*, *>,
    val `$onAction66`: Function1<*, *>,
    val `$onAction67`: Function1<*, *>,
    val `$onAction68`: Function1<*, *>,
    val `$onAction69`: Function1<*, *>,
    val `$onAction70`: Function1<*, *>,
    val `$onAction71`: Function1<*, *>,
    val `$onAction72`: Function0<*>,
    val `$onAction73`: Function0<*>,
    val `$onAction74`: Function1<*, *>,
    val `$onAction75`: Function0<*>,
    val `$onAction76`: Function1<*, *>,
    val `$onAction77`: Function2<*, *, *>,
    val `$onAction78`: Function2<*, *, *>,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int,
    val `$changed3`: Int,
    val `$changed4`: Int,
    val `$changed5`: Int,
    val `$changed6`: Int,
    val `$changed7`: Int,
) : Function2<Composer, Int, Unit> {
    // The runtime calls this to recompose this scope without its parent. composer and changed
    // belong to this restart, while the eight stored ints are the flags from the original call.
    override fun invoke(composer: Composer, changed: Int) {
        // Order is seventy-eight values, then $changed through $changed7, then composer and
        // changed. Compose gives each parameter three bits, ten parameters per int, so 78 values
        // need ceil(78 / 10) = 8 ints. Adding an eighty-first value would need a ninth. Several
        // neighbours share a type, such as the Function0 run from $onAction51 to $onAction55, so a
        // misplaced one still compiles.
        singleScreenRestart(
            `$category`, `$filteredLocal`, `$secondList`, `$thirdList`, `$fourthList`, `$settings`, `$sleepTimerState`, `$explorerState`, `$fifthList`, `$isVideoMode`,
            `$text`, `$vaultState`, `$firstMap`, `$upgradeState`, `$isPlayingSingle`, `$secondMap`, `$extraFlag`, `$value`, `$onAction18`, `$onAction19`,
            `$onAction20`, `$onAction21`, `$onAction22`, `$onAction23`, `$onAction24`, `$onAction25`, `$onAction26`, `$onAction27`, `$onAction28`, `$onAction29`,
            `$onAction30`, `$onAction31`, `$onAction32`, `$onAction33`, `$onAction34`, `$onAction35`, `$onAction36`, `$onAction37`, `$onAction38`, `$onAction39`,
            `$onAction40`, `$onAction41`, `$onAction42`, `$onAction43`, `$onAction44`, `$onAction45`, `$onAction46`, `$onAction47`, `$onAction48`, `$onAction49`,
            `$onAction50`, `$onAction51`, `$onAction52`, `$onAction53`, `$onAction54`, `$onAction55`, `$onAction56`, `$onAction57`, `$onAction58`, `$onAction59`,
            `$onAction60`, `$onAction61`, `$onAction62`, `$onAction63`, `$onAction64`, `$onAction65`, `$onAction66`, `$onAction67`, `$onAction68`, `$onAction69`,
            `$onAction70`, `$onAction71`, `$onAction72`, `$onAction73`, `$onAction74`, `$onAction75`, `$onAction76`, `$onAction77`, `$onAction78`, `$changed`,
            `$changed1`, `$changed2`, `$changed3`, `$changed4`, `$changed5`, `$changed6`, `$changed7`, composer,
            changed,
        )
    }
}
