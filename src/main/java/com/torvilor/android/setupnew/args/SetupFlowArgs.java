/*
 * Base for setup step arguments, each of which turns itself into a Bundle.
 */
package com.torvilor.android.setupnew.args;

import android.os.Bundle;

import java.io.Serializable;

public abstract class SetupFlowArgs implements Serializable {
    public abstract Bundle generateBundle();
}
