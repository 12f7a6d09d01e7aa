/*
 * Edits a light's three-colour multi mode. A colour wheel edits one focused slot, a horizontal row
 * of three swatches picks which slot has focus, and an optional seek bar sets the cycle time. The
 * light is looked up by unique id in onCreate and is read by every later step. Swatch colours
 * follow the wheel live while it is dragged. When the finger lifts, or when the cycle value
 * changes, a body is sent with HttpApi.setLight. That body holds the light's multi JSON and sets
 * colorMode to multi. Successful responses are applied back to the model by parsing that same
 * body.
 */
package com.torvilor.android.settings.lights.card;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.annimon.stream.Stream;
import com.torvilor.android.R;
import com.torvilor.android.babycam.ColorPickerCircle;
import com.torvilor.android.babycam.NightLightColorPaletteCircle;
import com.torvilor.android.babycam.OnColorPickerCircleActionListener;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.lights.LightInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemSeekBar;
import com.torvilor.android.settings.ISeekBarChangedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.widget.AutoHeightListView;
import com.torvilor.android.widget.PixelUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LightCardMultiColorFragment extends CommonFlowBaseFragment implements ISeekBarChangedListener, OnColorPickerCircleActionListener {

    private static final String TAG = "LightCardMultiColorFragment";
    private ColorPickerCircle colorPickerCircle;
    private RecyclerView colorRecyclerView;
    private AutoHeightListView optionListView;

    /**
     * Stays null when the arguments lack the unique id; later steps such as refresh dereference
     * it.
     */
    private LightInfo light;
    private MultiColorAdapter colorAdapter;
    /**
     * A 1-based colour slot (1..3) as used by getColor and setColor; adapter positions are
     * 0-based, so slot 1 is position 0.
     */
    private int focusedIndex = 1;

    private ArrayList<Item> optionItems = new ArrayList<>();
    private EntryAdapter optionAdapter;
    private EntryItemSeekBar itemCycle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null || !this.getArguments().containsKey("com.torvilor.android.UNIQUE_ID")) {
            return;
        }
        this.light = DeviceUtils.getInstance().getDeviceByUniqueId(this.getArguments().getString("com.torvilor.android.UNIQUE_ID"), LightInfo.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        this.colorPickerCircle = view.findViewById(R.id.light_card_multicolor_picker);
        this.colorPickerCircle.setInnerCircleEnabled(true);
        this.colorPickerCircle.setActionListener(this);
        this.colorRecyclerView = view.findViewById(R.id.light_card_multicolor_color_recyclerview);
        this.colorRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
        this.colorAdapter = new MultiColorAdapter();
        this.colorRecyclerView.setAdapter(this.colorAdapter);
        this.optionListView = view.findViewById(R.id.light_card_multicolor_options_listview);
        this.optionAdapter = new EntryAdapter(this.getActivity(), this.optionItems);
        this.optionAdapter.setOnSeekBarChangedListener(this);
        this.optionListView.setAdapter(this.optionAdapter);

        this.refresh();

        return view;
    }

    private void refresh() {
        this.updateColorPicker();
        this.updateColors();

        // The cycle row is added only when the capability chain down to getCycle() is fully
        // present. Otherwise the options list stays empty.
        if (this.light.getDeviceCapabilities() != null &&
            this.light.getDeviceCapabilities().getLightSetting() != null &&
            this.light.getDeviceCapabilities().getLightSetting().getColor() != null &&
            this.light.getDeviceCapabilities().getLightSetting().getColor().getMulti() != null &&
            this.light.getDeviceCapabilities().getLightSetting().getColor().getMulti().getCycle() != null) {

            DeviceCapabilities.EnumHolder<Integer> cycleRange = this.light.getDeviceCapabilities().getLightSetting().getColor().getMulti().getCycle();
            // The seek bar's allowed values come from the capability's values, and it starts at
            // the light's current cycle.
            this.itemCycle = new EntryItemSeekBar(this.getString(R.string.bbc_settings_label_cycle_colors), this.getString(R.string.bbc_settings_label_info_duration_between_colors), this.light.getCycle(), cycleRange.getValues());
            // Shows a raw value with a suffix; for example, 10 is displayed as "10 secs".
            this.itemCycle.setStringifier((progress) -> progress + " secs");
            this.itemCycle.setCustomLayoutResource(R.layout.item_entry_seekbar_cycle);

            this.optionItems.add(this.itemCycle);
        }
    }

    private void updateColorPicker() {
        this.colorPickerCircle.setColor(this.light.getColor(this.focusedIndex));
    }

    private void updateColors() {
        // Slots 1, 2 and 3 become adapter positions 0, 1 and 2, in that order.
        this.colorAdapter.setColors(Stream.of(this.light.getColor(1), this.light.getColor(2), this.light.getColor(3))
                .toList());
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.fragment_light_card_multicolor);
    }

    @Override
    public void setupHeader(View view) {
        // Only the back label and title are set; the third action label is null.
        new ThreeActionsBar()
                .setup(
                    view.findViewById(R.id.settings_bar),
                    new String[] {this.getString(R.string.activity_back),
                            this.getString(R.string.cw_multi_color),
                            null},
                    null, this);
    }

    @Override
    public void onTextCmdClick(String tag) {
        // Every tag, whatever its value, just navigates back.
        this.onBack();
    }

    @Override
    public void onSeekBarChanged(EntryItemSeekBar seekBar) {
        // Only the cycle item triggers a request; any other seek bar is ignored.
        if (seekBar.equals(this.itemCycle)) {
            try {
                // Starts from the light's current multi settings and replaces only "cycle", so the
                // stored colours are sent unchanged.
                JSONObject multi = this.light.getMultiJson();
                multi.put("cycle", this.itemCycle.getValue());

                JSONObject body = new JSONObject();
                body.put("multi", multi);
                body.put("colorMode", LightInfo.ColorMode.multi.name());

                AppSingleton.getInstance().startWaitDialog(this.getActivity());
                HttpApi.getInstance().setLight(body, this.light, true, (success, requestId, object) -> {
                    if (success) {
                        // The model takes the new cycle only after the server accepts it; there is
                        // nothing to roll back on failure.
                        this.light.parsePropertiesJsonObject(body);
                    }

                    AppSingleton.getInstance().stopWaitDialog();
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void onMultiColorClicked(int colorIndex) {
        // Changing focus sends no request; re-setting the colours rebinds every swatch, so the
        // focused border moves to the new slot.
        this.focusedIndex = colorIndex;
        this.updateColorPicker();
        this.updateColors();
    }

    @Override
    public void onStartTouch(ColorPickerCircle colorPickerCircle) {

    }

    @Override
    public void onStopTouch(ColorPickerCircle colorPickerCircle) {
        try {
            int prevColor = this.light.getColor(this.focusedIndex);
            // The new colour is written to the model before getMultiJson is built, so the body
            // carries it; prevColor allows the change to be undone.
            this.light.setColor(this.focusedIndex, colorPickerCircle.getColor());

            JSONObject multi = this.light.getMultiJson();

            JSONObject body = new JSONObject();
            body.put("multi", multi);
            body.put("colorMode", LightInfo.ColorMode.multi.name());

            AppSingleton.getInstance().startWaitDialog(this.getActivity());
            HttpApi.getInstance().setLight(body, this.light, true, (success, requestId, object) -> {
                if (success) {
                    this.light.parsePropertiesJsonObject(body);
                } else {
                    // On failure the focused slot goes back to its colour from before the drag.
                    this.light.setColor(this.focusedIndex, prevColor);
                }

                // Runs after both outcomes so the wheel and swatches show the model's final
                // colours.
                this.updateColorPicker();
                this.updateColors();

                AppSingleton.getInstance().stopWaitDialog();
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onColorPickerValueChanged(ColorPickerCircle colorPickerCircle, int color) {
        // A live preview only: the swatch for the focused slot follows the drag, but the model is
        // not changed and no request is sent until onStopTouch.
        this.colorAdapter.setColor(this.focusedIndex, color);
    }

    /**
     * Holds the swatch colours in slot order and draws the swatch at focusedIndex - 1 with a black
     * border.
     */
    private class MultiColorAdapter extends RecyclerView.Adapter<MultiColorAdapter.ViewHolder> {

        private List<Integer> colors = new ArrayList<>();

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = View.inflate(getContext(), R.layout.item_multi_color, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            int color = this.colors.get(position);
            holder.circle.setColor(color);
            holder.imageBackground.setImageResource(position == focusedIndex - 1 ? R.drawable.circle_white_border_black : R.drawable.circle_white_border_gray);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            final int size = PixelUtil.dpToPx(getContext(), 30);
            final int margin = PixelUtil.dpToPx(getContext(), 5);
            // Each swatch is 30dp square. Outer edges get no margin, so with three swatches the
            // margins are: position 0 left 0 and right 5dp, position 1 5dp on both sides, and
            // position 2 left 5dp and right 0.
            params.width = size;
            params.height = size;
            if (position == 0) {
                params.leftMargin = 0;
                params.rightMargin = margin;
            } else if (position == this.getItemCount() - 1) {
                params.rightMargin = 0;
                params.leftMargin = margin;
            } else {
                params.leftMargin = margin;
                params.rightMargin = margin;
            }
            holder.itemView.setLayoutParams(params);

            holder.itemView.setOnClickListener((v) -> {
                // Converts the 0-based position back into a 1-based slot.
                onMultiColorClicked(position + 1);
            });
        }

        @Override
        public int getItemCount() {
            return this.colors.size();
        }

        void setColors(List<Integer> colors) {
            this.colors.clear();
            // Copies into the adapter's own list, so later changes to the caller's list do not
            // reach it.
            this.colors.addAll(colors);
            this.notifyDataSetChanged();
        }

        void setColor(int position, int color) {
            // Takes a 1-based slot; for example, setColor(3, c) updates position 2. Slots beyond
            // the list size are ignored.
            position--;

            if (this.colors.size() > position) {
                this.colors.set(position, color);
                this.notifyItemChanged(position);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            NightLightColorPaletteCircle circle;
            ImageView imageBackground;

            public ViewHolder(View itemView) {
                super(itemView);
                this.circle = itemView.findViewById(R.id.item_multi_color_circle);
                this.imageBackground = itemView.findViewById(R.id.item_multi_color_background);
            }
        }
    }
}
