/*
 * Rule name provider whose displayed name is simply the rule's full name.
 */
package com.torvilor.android.modes.rule

import com.torvilor.android.modes.BaseRule

class DefaultRuleNameProvider(rule: BaseRule) : RuleNameProvider<BaseRule>(rule) {
    override fun getDisplayedName(): String? = getFullName()
}
