/*
 * Base presenter for the motion and audio settings list, generic over the device type it edits.
 * bind registers the presenter as the view's item and check listener, sets the bar title, builds a
 * router from the view's navigator, and fills the view from createItems. Subclasses supply
 * createItems, the title and any click handling. Device notifications that concern this device or
 * its gateway trigger the same rebuild.
 */
package com.torvilor.android.settings.motionaudio;

import com.torvilor.android.communication.DeviceNotification;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.base.view.SettingsListView;

import java.util.List;

/**
 * Abstract Settings Motion&Audio Presenter
 */

public abstract class SettingsMotionAudioPresenter<V extends ArloSmartDevice> extends BaseSettingsMotionAudioPresenter<V, SettingsListView>
    implements SettingsListView.OnItemClickListener, ICheckClickedListener{

    private SettingsMotionAudioRouter router;

    public SettingsMotionAudioPresenter(V device) {
        super(device);
    }

    /**
     * Binds the view to the presenter
     *
     */
    @Override
    public void bind(SettingsListView view) {
        super.bind(view);

        view.setOnItemClickListener(this);
        view.setOnCheckClickListener(this);
        view.setBarTitle(getTitle());

        // The router is created only here, so getRouter returns null until the first bind.
        this.router = new SettingsMotionAudioRouter(view.getNavigator(), getDevice());
        refresh();
    }

    protected void refresh() {
        // A refresh posted on a notification may run after the screen has closed and unbound its view.
        if (getView() != null) {
            getView().setItems(createItems());
        }
    }

    protected abstract List<Item> createItems();
    protected abstract String getTitle();

    /**
     * No-op defaults; subclasses override these to react to row and check clicks.
     */
    @Override
    public void onItemClick(Item item) {

    }

    @Override
    public void onCheckClick(EntryItemCheck item) {

    }

    protected SettingsMotionAudioRouter getRouter() {
        return router;
    }

    /**
     * Only DoorbellInfo devices get a presenter; any other device yields null, which the
     * fragment's createPresenter returns as is.
     */
    public static SettingsMotionAudioPresenter forDevice(ArloSmartDevice device) {
        if (device instanceof DoorbellInfo)
            return new SettingsMotionAudioDoorbellPresenter((DoorbellInfo)device);
        else return null;
    }

    @Override
    public void onNotification(DeviceNotification dn) {
        // A notification matches if its smart device's unique id or its own unique id equals this
        // device's, or if its gateway's device id equals this device's parent id. Because && binds
        // tighter than ||, the condition has these three alternatives.
        if (dn.getSmartDevice() != null && dn.getSmartDevice().getUniqueId().equals(getDevice().getUniqueId()) ||
                dn.getUniqueId() != null && dn.getUniqueId().equals(getDevice().getUniqueId()) ||
                dn.getGatewayDevice() != null && dn.getGatewayDevice().getDeviceId().equals(getDevice().getParentId())) {
            // Posted to the view's queue rather than called directly, so the list is rebuilt
            // there.
            getView().post(this::refresh);
        }
    }
}
