package com.torvilor.android.utils;

import java.io.Serializable;

/**
 * A named choice passed to SelectionActivity in the intent: the name is shown, the id identifies
 * the choice.
 */
public class SelectionObject implements Serializable {

    private String name;
    private String id;

    public SelectionObject(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
