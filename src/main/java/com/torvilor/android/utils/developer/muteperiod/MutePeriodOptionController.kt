/*
 * Shows the stored period in the view when the option is built, 0 when unset. On apply, it hands
 * the view's value to the repository, which enforces its own validity check.
 */
package com.torvilor.android.utils.developer.muteperiod

import com.torvilor.android.utils.developer.base.DeveloperOptionController

class MutePeriodOptionController : DeveloperOptionController<MutePeriodOptionView>() {

    override fun init(view: MutePeriodOptionView) {
        view.value = MutePeriodDevRepository.getPeriod()
    }

    override fun apply(view: MutePeriodOptionView) {
        MutePeriodDevRepository.setPeriod(view.value)
    }
}
