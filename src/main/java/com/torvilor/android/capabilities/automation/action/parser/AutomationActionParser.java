/*
 * Turns an action's JSON configuration into a typed AutomationAction. forAction picks the parser
 * for a capability action constant and returns null when none supports it, so callers must check
 * the result.
 */
package com.torvilor.android.capabilities.automation.action.parser;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.automation.action.AutomationAction;

import org.json.JSONObject;

public interface AutomationActionParser<V extends AutomationAction> {
    V parse(JSONObject jsonObject);

    @Nullable
    static AutomationActionParser forAction(@NonNull DeviceCapabilities.AutomationAction action) {
        if (ChimeAutomationActionParser.supports(action)) {
            return new ChimeAutomationActionParser();
        }
        return null;
    }
}
