/*
 * Callbacks a flow uses to drive the setup screens: moving between pages, showing help or dialogs,
 * starting a flow for a product type and exiting. It also gives access to the session and to the
 * stack of active flows.
 */
package com.torvilor.android.setupnew.flow;

import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.alert.AlertModel;

import java.util.Stack;

public interface SetupFlowHandler {

    void onNext();

    void onBack();

    void onHelp();

    void exitFlow();

    void exit();

    void startPage(SetupPageModel model);

    void startFlow(ProductType productType);

    void startNewFlow(ProductType productType);

    void showDialog(AlertModel alertModel);

    SetupSessionModel getSetupSessionModel();

    Stack<SetupFlow> getSetupFlows();

    void onSecondaryAction();

    void disableScreenTimeout(boolean disable);
}
