/*
 * Shows three choices, built from the powerline_frequency_auto, _60hz and _50hz strings, for a
 * device's anti-flicker setting and turns taps into save requests. bind attaches this presenter as
 * the view's click and check listener and draws the list. Each refresh rebuilds every item and
 * ticks the one that matches getFlickerVersion(). A tap maps to 0, 1 or 2, and only a value that
 * differs from the device's current one reaches the subclass's onFlickerVersionChanged, which
 * saves it and refreshes when the reply arrives. forDevice picks the subclass for a BaseStation or
 * a BridgeInfo.
 */
package com.torvilor.android.settings.flicker;

import android.support.v4.content.ContextCompat;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.bridge.BridgeInfo;
import com.torvilor.android.settings.DescriptionItem;
import com.torvilor.android.settings.EntryItemCheck;
import com.torvilor.android.settings.ICheckClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.SettingsListView;
import com.torvilor.android.utils.AppSingleton;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingsFlickerPresenter<V extends ArloSmartDevice> extends SettingsPresenter<SettingsListView> implements ICheckClickedListener, SettingsListView.OnItemClickListener {
    private V device;
    private EntryItemCheck mItemAuto;
    private EntryItemCheck mItem60Hz;
    private EntryItemCheck mItem50hz;

    /**
     * Holds the value last read in createItems: 0 ticks mItemAuto, 1 ticks mItem60Hz, 2 ticks
     * mItem50hz, and any other value ticks none.
     */
    private int mCurrentFlicker = 0;

    public SettingsFlickerPresenter(V device) {
        this.device = device;
    }

    protected V getDevice() {
        return device;
    }

    @Override
    public void bind(SettingsListView view) {
        super.bind(view);
        view.setOnItemClickListener(this);
        view.setOnCheckClickListener(this);
        refresh();
    }

    protected void refresh() {
        getView().setItems(createItems());
    }

    protected abstract int getFlickerVersion();

    /**
     * New item objects are made on every call and the fields are re-pointed to them, so
     * onCheckClick's identity checks only match items from the latest refresh.
     */
    private List<Item> createItems() {
        List<Item> items = new ArrayList<>();

        mItemAuto = new EntryItemCheck(getString(R.string.powerline_frequency_auto), null);
        mItemAuto.setTickIcon(true);
        mItemAuto.setClickable(true);
        mItemAuto.setHideTickIfNotSelected(true);
        items.add(mItemAuto);

        items.add(new SeparatorItem());

        mItem60Hz = new EntryItemCheck(getString(R.string.powerline_frequency_60hz), null);
        mItem60Hz.setTickIcon(true);
        mItem60Hz.setClickable(true);
        mItem60Hz.setHideTickIfNotSelected(true);
        items.add(mItem60Hz);

        items.add(new SeparatorItem());

        mItem50hz = new EntryItemCheck(getString(R.string.powerline_frequency_50hz), null);
        mItem50hz.setTickIcon(true);
        mItem50hz.setClickable(true);
        mItem50hz.setHideTickIfNotSelected(true);
        items.add(mItem50hz);

        // getDescription is called twice here, so an override must return the same text each time;
        // a null result leaves the description row out.
        if (getDescription() != null) {
            DescriptionItem descriptionItem = new DescriptionItem(getDescription());
            descriptionItem.setBackgroundColor(ContextCompat.getColor(AppSingleton.getInstance().getApplicationContext(), android.R.color.white));
            items.add(descriptionItem);
        }

        mCurrentFlicker = getFlickerVersion();

        if (mCurrentFlicker == 0)
            mItemAuto.setSelected(true);
        else if (mCurrentFlicker == 1)
            mItem60Hz.setSelected(true);
        else if (mCurrentFlicker == 2)
            mItem50hz.setSelected(true);

        return items;
    }

    @Override
    public void onCheckClick(EntryItemCheck item) {
        // Any item other than mItem60Hz or mItem50hz, including mItemAuto, maps to 0. Example:
        // tapping mItem50hz on a device at 0 gives 2, which differs from 0, so the save runs.
        int selection = 0;
        if (item == mItem60Hz)
            selection = 1;
        else if (item == mItem50hz)
            selection = 2;

        if (selection != getFlickerVersion()) {
            onFlickerVersionChanged(selection);
        }
        // Redraws from the device model, not from the tap, so the tick stays on the stored value
        // until the subclass's reply handler updates the device and refreshes again.
        refresh();
    }

    protected abstract void onFlickerVersionChanged(int selection);

    protected String getDescription() {
        return null;
    }

    @Override
    public void onItemClick(Item item) {
        // Row taps and tick taps take the same path, so either one can trigger a save.
        if (item instanceof EntryItemCheck) {
            onCheckClick((EntryItemCheck) item);
        }
    }

    public static SettingsFlickerPresenter forDevice(ArloSmartDevice device) {
        if (device instanceof BaseStation) {
            return new SettingsFlickerBasestationPresenter((BaseStation) device);
        }
        if (device instanceof BridgeInfo) {
            return new SettingsFlickerBridgePresenter((BridgeInfo) device);
        }
        // Any other device type gets no presenter, and SettingsFlickerFragment then returns null.
        return null;
    }
}
