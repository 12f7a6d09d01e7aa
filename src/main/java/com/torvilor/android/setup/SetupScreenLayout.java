/*
 * Setup screen described only by its layout resource, with every other value null.
 */
package com.torvilor.android.setup;

import android.support.annotation.LayoutRes;

public class SetupScreenLayout extends SetupScreen {
    public SetupScreenLayout(@LayoutRes int layoutXmlId) {
        super(null, null, null, null, layoutXmlId, null, null );
    }
}
