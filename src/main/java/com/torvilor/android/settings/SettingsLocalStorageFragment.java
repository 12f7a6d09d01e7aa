/*
 * Shows how much local recording storage is used against the total, as two gigabyte figures and a
 * percentage bar. onCreateView only looks up the three views. The figures are computed in setup,
 * which onResume calls, so they refresh every time the screen comes back to the foreground. Both
 * byte counts come from LocalRecordingUtils.
 */
package com.torvilor.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.torvilor.android.R;
import com.torvilor.android.recordings.LocalRecordingUtils;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.widget.ArloTextView;

public class SettingsLocalStorageFragment extends SetupBaseFragment
{

    public static final String TAG_LOG = SettingsLocalStorageFragment.class.getName();

    @Override
    public void setupHeader(View v)
    {

        View bar = v.findViewById(R.id.settings_storage_bar);
        if (bar != null)
        {
            String[] text =
                    {getBackString(),
                            getResourceString(R.string.prefs_label_storage_title),
                            null};
            this.bar.setup(bar, text, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String id)
    {
        if (id.equals(getBackString()))
        {
            activity.onBackPressed();
        }

    }

    private ArloTextView mUsedTextView;
    private ArloTextView mTotalTextView;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mUsedTextView = (ArloTextView) v.findViewById(R.id.settings_storage_used_textview);
        mTotalTextView = (ArloTextView) v.findViewById(R.id.settings_storage_total_textview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.settings_storage_progressbar);
        return v;
    }

    private void setup()
    {
        long totalBytes = LocalRecordingUtils.getTotalStorageBytes();
        // Bytes are divided by 1024 three times, so 2147483648 bytes shows as 2.00.
        double totalGBytes = (double) totalBytes / 1024d / 1024d / 1024d;
        long freeBytes = LocalRecordingUtils.getFreeStorageBytes();
        // Used space is derived as total minus free, not read directly.
        long usedBytes = totalBytes - freeBytes;
        double usedGBytes = (double) usedBytes / 1024d / 1024d / 1024d;
        // Multiplying by 100d first keeps the division in double arithmetic. The cast then
        // truncates, so 1.5 GB used of 4 GB gives 37.5, which becomes 37.
        int percent = (int) (100d * usedBytes / totalBytes);
        // String.format without a locale uses the default locale, so the decimal separator follows
        // the device settings.
        mUsedTextView.setText(String.format("%.2f", usedGBytes));
        mTotalTextView.setText(String.format("%.2f", totalGBytes));
        mProgressBar.setProgress(percent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setup();
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        return new SetupScreen(null, null, null, null, R.layout.settings_local_storage, null);
    }


}
