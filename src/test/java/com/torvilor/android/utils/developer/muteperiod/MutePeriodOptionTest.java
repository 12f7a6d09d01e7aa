package com.torvilor.android.utils.developer.muteperiod;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.torvilor.android.R;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The developer mute period in the environment dialog that two taps on the log-in screen's logo open. */
public class MutePeriodOptionTest extends CloudTestBase {

    /** The period is kept in memory for the process: the next test starts with none. */
    @After
    public void noPeriod() {
        MutePeriodDevRepository.INSTANCE.setPeriod(0);
    }

    /** Opens the dialog, types the text into the mute period field and taps OK. */
    private static void enterPeriod(MainActivity logIn, String text) throws Exception {
        tap(logIn.findViewById(R.id.imageview_arlo_logo));
        tap(logIn.findViewById(R.id.imageview_arlo_logo));
        waitFor("the environment dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mutePeriodEditText)).setText(text);
        tap(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL));
    }

    @Test
    public void aClearedOrMinusOnlyPeriodKeepsTheStoredOne() throws Exception {
        MainActivity logIn = openLogInScreen(EMAIL, PASSWORD);
        enterPeriod(logIn, "5");
        assertEquals(5, MutePeriodDevRepository.INSTANCE.getPeriod());
        enterPeriod(logIn, "");
        assertEquals(5, MutePeriodDevRepository.INSTANCE.getPeriod());
        enterPeriod(logIn, "-");
        assertEquals(5, MutePeriodDevRepository.INSTANCE.getPeriod());
    }
}
