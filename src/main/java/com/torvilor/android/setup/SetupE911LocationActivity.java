package com.torvilor.android.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.setupnew.SetupActivity;
import com.torvilor.android.setupnew.flow.E911SetupFlow;
import com.torvilor.android.setupnew.flow.SetupFlow;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

/**
 * SetupE911LocationActivity is extension to SetupActivity class. It is for setup purpose
 * of E911 Location setup.
 *
 */

public class SetupE911LocationActivity extends SetupActivity {

    /**
     * Leaves the setup and opens the main screen or, if not logged in, the main activity.
     *
     * @param context     application, activity or service
     * @param bWithResult indicate if the session is initialized before
     *                    starting the main screen
     * @param extras      extras passed to the started activity
     */
    public void exitSetup(Context context, boolean bWithResult, Bundle extras) {
        //only if we are already logged in go to main window
        if (VuezoneModel.isLoggedIn()) {
            Intent intent = new Intent(context, MainScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            if (extras != null) {
                intent.putExtras(extras);
            }
            if (bWithResult) {
                AppSingleton.getInstance().startWaitDialog(SetupE911LocationActivity.this);

                final SetupE911LocationActivity lastActivity = this;
                AppSingleton.getInstance()
                        .initializeSession((status, sessionCreated, errorMessage) -> {
                            AppSingleton.getInstance().stopWaitDialog();
                            // Reuses SetupBase's result code so callers handle both exits alike.
                            lastActivity.setResult(SetupBase.FINISH_ME);
                            lastActivity.startActivity(intent);
                            lastActivity.finish();
                        });

            } else {
                setResult(SetupBase.FINISH_ME);
                startActivity(intent);
                finish();
            }
        }

        //if we are not yet logged in go to the main activity
        else {
            Intent intent = new Intent(context, MainActivity.class);

            if (extras != null) {
                intent.putExtras(extras);
            }
            startActivity(intent);
        }
    }

    @Override
    protected SetupFlow getNextSetupFlow() {
        // The E911 flow is created only when no flow is set; otherwise there is no next flow.
        if (getSetupFlow() == null) {
            return new E911SetupFlow(getResources(), getSetupSessionModel(), this);
        }
        return null;
    }

    @Override
    public void exit() {
        // When logged in, always initializes the session before showing the main screen.
        exitSetup(this, true, null);
    }
}
