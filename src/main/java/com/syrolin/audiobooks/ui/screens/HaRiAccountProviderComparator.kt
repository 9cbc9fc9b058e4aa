/*
 * Sorts cloud accounts so HARI_CLOUD_EDGE ones come first: each account maps to key 0 for that
 * provider, otherwise 1, and the keys are compared, so other accounts tie.
 */
package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType

import kotlin.comparisons.compareValues

internal class HaRiAccountProviderComparator : Comparator<CloudAccount> {
    override fun compare(a: CloudAccount, b: CloudAccount): Int =
        compareValues(
            if (a.provider == CloudProviderType.HARI_CLOUD_EDGE) 0 else 1,
            if (b.provider == CloudProviderType.HARI_CLOUD_EDGE) 0 else 1,
        )
}
