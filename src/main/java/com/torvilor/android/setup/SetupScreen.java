/*
 * Plain holder describing one setup screen: the next and previous screens, the next-button id,
 * title, layout, gravity and its input fields. Any value may be null to mean not set.
 */
package com.torvilor.android.setup;

public class SetupScreen {
    public Class next;
    public Integer nextButtonId;
    public Class prev;
    public Integer titleStringId;
    public Integer layoutXmlId;
    public Integer gravity;
    public SetupField[] fields;

    /** Constructor*/
    public SetupScreen(
        Class next,
        Integer nextButtonId,
        Class prev,
        Integer titleStringId,
        Integer layoutXmlId,
        Integer gravity,
        SetupField[] fields
    ) {
        this.next = next;
        this.nextButtonId = nextButtonId;
        this.prev = prev;
        this.titleStringId = titleStringId;
        this.layoutXmlId = layoutXmlId;
        this.gravity = gravity;
        this.fields = fields;
    }

}
