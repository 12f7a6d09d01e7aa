/*
 * Sets up the mute period option. Its layout provider makes a new MutePeriodOptionView on every
 * build, and its controller moves the period between that view and MutePeriodDevRepository. Every
 * build of one builder shares the same controller instance.
 */
package com.torvilor.android.utils.developer.muteperiod

import android.content.Context

import com.torvilor.android.utils.developer.base.DeveloperOptionBuilder
import com.torvilor.android.utils.developer.base.DeveloperOptionController
import com.torvilor.android.utils.developer.base.LayoutProvider

class MutePeriodOptionBuilder : DeveloperOptionBuilder<MutePeriodOptionView>() {

    override val layoutProvider: LayoutProvider<MutePeriodOptionView> = object : LayoutProvider<MutePeriodOptionView> {

        override fun getView(context: Context): MutePeriodOptionView = MutePeriodOptionView(context)
    }
    override val controller: DeveloperOptionController<MutePeriodOptionView> = MutePeriodOptionController()

}
