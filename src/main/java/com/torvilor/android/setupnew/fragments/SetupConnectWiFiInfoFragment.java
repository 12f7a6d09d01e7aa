/*
 * Asks the user to join Wi-Fi and keeps Next enabled only while Wi-Fi is available. The check runs
 * on resume and again on each connection change reported while the fragment is resumed; the
 * listener is added in onResume and removed in onPause.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.utils.ConnectionChangeReceiver;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.IConnectionChangeListener;

public class SetupConnectWiFiInfoFragment extends SetupSimpleFragment implements IConnectionChangeListener, View.OnClickListener {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View content = inflater.inflate(R.layout.setup_connect_wifi_fragment, null);

        setMainContentView(content);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setNextButtonEnabled(NetworkUtils.getInstance().isWiFiAvailable());
        ConnectionChangeReceiver.addConnectionChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ConnectionChangeReceiver.removeConnectionChangeListener(this);
    }

    @Override
    public void onConnectionChanged(ConnectionStatus status) {
        if (getView() != null) {
            // Posting to the fragment's view runs the button update on the main thread; there is
            // no update once the view is gone.
            getView().post(() -> {
                setNextButtonEnabled(NetworkUtils.getInstance().isWiFiAvailable());
            });
        }
    }
}
