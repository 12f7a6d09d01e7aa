/*
 * Names RuleSimple rules, showing the generated full name when the stored name is a placeholder
 * and the stored name otherwise.
 */
package com.torvilor.android.modes.rule

import com.torvilor.android.R
import com.torvilor.android.camera.RuleSimple
import com.torvilor.android.utils.AppSingleton

class SimpleRuleNameProvider(rule: RuleSimple) : RuleNameProvider<RuleSimple>(rule) {
    override fun getDisplayedName(): String? {
        if (hasDefaultName()) {
            return getFullName()
        }
        return baseRule.ruleName
    }

    /**
     * A stored name counts as a placeholder when it starts with either of two localized resource
     * strings.
     */
    private fun hasDefaultName(): Boolean {
        val resources = AppSingleton.getInstance().resources
        val ruleDefaultValue = resources.getString(R.string.rule_label_default_value)
        val ruleDefaultName = resources.getString(R.string.default_rule_name_stub)
        return (baseRule.ruleName.startsWith(ruleDefaultValue)
                || baseRule.ruleName.startsWith(ruleDefaultName))
    }
}
