/*
 * Checks whether the ArloSmart model has a pending manage-smart or package-detection engagement. A
 * missing model, a missing map or a missing entry counts as not pending.
 */
package com.torvilor.android.arlosmart.utils

import com.annimon.stream.function.Predicate
import com.torvilor.android.arlosmart.Engagement
import com.torvilor.android.utils.VuezoneModel
import kotlin.sequences.sequenceOf

class EngagementsPendingPredicate() : Predicate<Unit> {

    override fun test(value: Unit?): Boolean {
        val engagementsPending = VuezoneModel.getArloSmart()?.engagementsPending
        return sequenceOf(Engagement.MANAGE_SMART, Engagement.PACKAGE_DETECTION)
            .any { engagementsPending?.get(it) == true }
    }

    /**
     * This overload needs no argument, because test ignores its Unit value.
     */
    fun test() = test(null)
}
