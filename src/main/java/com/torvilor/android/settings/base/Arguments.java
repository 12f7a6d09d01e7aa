/*
 * Declares a parse step that reads a Bundle and returns a boolean.
 */
package com.torvilor.android.settings.base;

import android.os.Bundle;

public interface Arguments {
    boolean parse(Bundle arguments);
}
