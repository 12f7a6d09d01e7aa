/*
 * Bundles a setup input's view id, its validation regex string resource id and its help ids; the
 * setup bases skip fields with a null view or regex id.
 */
package com.torvilor.android.setup;

public class SetupField {

    public Integer fieldId;
    public Integer fieldRegExpId;
    public Integer helpFieldId;
    public Integer helpStringId;

    public SetupField(Integer fieldId, Integer fieldRegExpId,
                      Integer helpFieldId, Integer helpStringId) {
        this.fieldId = fieldId;
        this.fieldRegExpId = fieldRegExpId;
        this.helpFieldId = helpFieldId;
        this.helpStringId = helpStringId;
    }

}
