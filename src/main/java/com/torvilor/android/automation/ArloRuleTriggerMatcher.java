package com.torvilor.android.automation;

import com.annimon.stream.Stream;

import java.util.HashMap;
import java.util.Set;

/**
 * Utility class for comparing if two Arlo triggers have same properties.
 * Class is used for comparing two triggers without taking into consideration some properties.
 * Matching is done on basis of trigger type and properties with same key.
 * If only one of the triggers is null then triggers do not match.
 * If both triggers are null then they match.
 * Note that this class does not check all properties
 * - empty properties are not checked at all
 * - properties that are in ignoredItems are not checked
 */
public class ArloRuleTriggerMatcher {
    private ArloTrigger trigger1;
    private ArloTrigger trigger2;
    private Set<String> ignoredItems;

    /**
     * Create new matcher for two triggers
     * @param trigger1 first trigger to be compared
     * @param trigger2 second trigger to be compared
     */
    public ArloRuleTriggerMatcher(ArloTrigger trigger1, ArloTrigger trigger2) {
        this.trigger1 = trigger1;
        this.trigger2 = trigger2;
    }

    /**
     * Set names of properties that should be ignored in trigger matching
     * @param ignoredItems names of properties (not types) that should be ignored
     * @return matcher
     */
    public ArloRuleTriggerMatcher setIgnoredItems(Set<String> ignoredItems) {
        // Names are compared with the enum constant name of each property, and they are read when
        // matches() runs, so they must be set before that. Null means nothing is ignored.
        this.ignoredItems = ignoredItems;
        return this;
    }

    /**
     * Test if the two triggers match
     *
     * @return true if they match, false otherwise
     */
    public boolean matches() {
        // Both triggers null counts as a match; exactly one null never matches.
        if(trigger1 == null || trigger2 == null) {
            return trigger1 == null && trigger2 == null;
        }

        // test trigger types - if they don't match - stop right here
        if(trigger1.getTriggerType() != trigger2.getTriggerType())
           return false;

        // Ignored and empty properties are already dropped here, so the size check and the final
        // comparison see only the properties that are actually compared.
        HashMap<ArloProperty.Property, ArloProperty> properties1 = createPropertiesWithoutIgnoredAndEmptyItems(trigger1.getProperties());
        HashMap<ArloProperty.Property, ArloProperty> properties2 = createPropertiesWithoutIgnoredAndEmptyItems(trigger2.getProperties());

        // different number of properties - they definitely don't match
        if(properties1.size() != properties2.size())
            return false;

        // both triggers are "empty" - they match by definition
        if(properties1.isEmpty())
            return true;

        // test properties if they match
        Stream<ArloProperty.Property> properties = Stream.of(properties1.keySet());

        // if some of the fields are ignored remove them from evaluation
        if(ignoredItems != null)
            properties = properties.filterNot(type -> ignoredItems.contains(type.name()));

        // make sure properties from trigger1 have same values in trigger2
        return properties
                .allMatch(type -> (properties2.containsKey(type) && properties1.get(type).matches(properties2.get(type))));
    }

    /**
     * Builds a new map and leaves the trigger's own map untouched. The ArloProperty values are the
     * same objects as in the original, and each value must be non-null because isEmpty() is called
     * on it.
     */
    private HashMap<ArloProperty.Property, ArloProperty> createPropertiesWithoutIgnoredAndEmptyItems(HashMap<ArloProperty.Property, ArloProperty> original) {
        HashMap<ArloProperty.Property,ArloProperty> copy = new HashMap<>();

        Stream.of(original.entrySet())
                .filterNot(entry -> entry.getValue().isEmpty())
                .filterNot(entry -> ignoredItems != null && ignoredItems.contains(entry.getKey().name()))
                .forEach(entry -> copy.put(entry.getKey(), entry.getValue()));
        return copy;
    }
}
