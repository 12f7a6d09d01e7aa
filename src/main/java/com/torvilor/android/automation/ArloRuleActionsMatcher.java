/*
 * Decides whether two action maps describe the same actions after dropping entries whose action
 * reports isEmpty, so an empty placeholder on one side does not cause a mismatch. matches strips
 * both maps into fresh copies, then requires equal sizes and a matching ArloAction for every key.
 */
package com.torvilor.android.automation;

import com.annimon.stream.Stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Compares two maps of actions, ignoring empty actions.
 */

public class ArloRuleActionsMatcher {
    private Map<ArloAction.ActionType, ArloAction> actions1;
    private Map<ArloAction.ActionType, ArloAction> actions2;

    public ArloRuleActionsMatcher(Map<ArloAction.ActionType, ArloAction> actions1, Map<ArloAction.ActionType, ArloAction> actions2) {
        this.actions1 = actions1;
        this.actions2 = actions2;
    }

    public boolean matches() {
        if (actions1 != null && actions2 != null) {
            Map<ArloAction.ActionType, ArloAction> actions1WithoutEmptyItems = createActionsWithoutEmptyItems(actions1);
            Map<ArloAction.ActionType, ArloAction> actions2WithoutEmptyItems = createActionsWithoutEmptyItems(actions2);

            if (actions1WithoutEmptyItems.size() != actions2WithoutEmptyItems.size()) {
                return false;
            } else if (actions1WithoutEmptyItems.isEmpty()) {
                return true;
            } else {
                return Stream.of(actions1WithoutEmptyItems.keySet()).allMatch(key -> actions2WithoutEmptyItems.containsKey(key) &&
                        actions1WithoutEmptyItems.get(key).matches(actions2WithoutEmptyItems.get(key)));
            }
        } else {
            // Two null maps match; a null on only one side does not.
            return !(actions1 != null || actions2 != null);
        }
    }

    /*
     *  Returns a copy of the map without the actions that are empty.
     */
    private Map<ArloAction.ActionType, ArloAction> createActionsWithoutEmptyItems(Map<ArloAction.ActionType, ArloAction> map) {
        Map<ArloAction.ActionType, ArloAction> result = new HashMap<>();
        // Builds a new map, leaving the input untouched. A null action value throws at isEmpty.
        Stream.of(map.entrySet()).filterNot(item -> item.getValue().isEmpty()).forEach(item -> result.put(item.getKey(), item.getValue()));
        return result;
    }
}
