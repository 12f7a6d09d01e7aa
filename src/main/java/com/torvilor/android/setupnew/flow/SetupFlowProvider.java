/*
 * Exposes a SetupFlow to code that holds only this interface.
 */
package com.torvilor.android.setupnew.flow;

public interface SetupFlowProvider {
    SetupFlow getSetupFlow();
}
