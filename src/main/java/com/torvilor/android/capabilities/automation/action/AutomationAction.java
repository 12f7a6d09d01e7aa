/*
 * Abstract base type for automation actions produced by action parsers.
 */
package com.torvilor.android.capabilities.automation.action;

public abstract class AutomationAction {

    public AutomationAction() {
    }
}
