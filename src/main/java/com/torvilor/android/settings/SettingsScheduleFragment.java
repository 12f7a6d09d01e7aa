/*
 * Shows a week of schedule columns for a location, one ScheduleListView per day, beside a 24-row
 * hour ruler, and lets the user open an editor for a slot or add a new one. onCreate resolves the
 * location from the fragment arguments and takes its legacy Schedule. onCreateView and onResume
 * bind a ScheduleAdapter and that day's items to each of the seven columns. When the Schedule
 * reports itself modified, setScheduleIfNeeded pushes it to the server as the view is rebuilt or
 * the user goes back, choosing the automation or base-station request by location type.
 */
package com.torvilor.android.settings;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.automation.ArloSchedule;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncSSEResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.schedule.Schedule;
import com.torvilor.android.schedule.ScheduleItem;
import com.torvilor.android.schedule.ScheduleListAdapter;
import com.torvilor.android.schedule.ScheduleListView;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.settings.model.SupportFragmentKlassBundle;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsScheduleFragment extends CommonFlowBaseFragment{

    public static final String TAG = "com.torvilor.android.settings.SettingsScheduleFragment";
    /**
     * Seven columns, index 0 to 6 in display order; getListIdFromIndex maps each to its layout id
     * and dayIndexes maps each to the schedule's own day index.
     */
    private ScheduleListView listView[] = new ScheduleListView[7];
    private ArrayList<String> listDays = new ArrayList<String>();
    private BaseLocation location;
    private Schedule scheduleInstance;
    Activity activity;
    /**
     * Display column used by the Add command and getCurrentDayIndex; after onCreate it is always
     * 0, so both use dayIndexes[0].
     */
    private int indexDay;
    protected ThreeActionsBar bar = new ThreeActionsBar();
    /**
     * Filled from Schedule.getDayIndexesArray in onCreate; translates a column position into the
     * day index the Schedule and the editor fragment expect.
     */
    int[] dayIndexes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // The arguments carry either a base station id or an automation location id; the base
        // station key wins when both are present.
        if (getArguments().getString("com.torvilor.android.BASESTATION")!=null) {
            location = (BaseLocation) DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        }else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION")!=null){
            location = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
        }
        // Without a location or host activity nothing can be shown, so the app is restarted and
        // setup stops here, leaving scheduleInstance null.
        if(location == null || activity==null) {
            Log.e(TAG_LOG, "Data Model Corrupt, missing BaseStation");
            VuezoneModel.restartApp(null);
            return;
        }
        // This one Schedule object is handed to every column and is the one later sent by
        // setScheduleIfNeeded.
        scheduleInstance = location.getLegacySchedule();

        for(String item : Schedule.getWeekdayNamesArray()) {
            listDays.add(item);
        }

        // Turns Calendar.DAY_OF_WEEK (Sunday is 1) into a zero-based column; with a Monday start
        // it shifts once more and wraps, e.g. Sunday gives 0 then 6, Tuesday gives 2 then 1.
        indexDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        indexDay--;
        if (Schedule.getStartDay() == Calendar.MONDAY) {
            if(indexDay == 0) {
                indexDay=6;
            } else {
                indexDay--;
            }
        }
        indexDay= 0 ;
        dayIndexes = Schedule.getDayIndexesArray();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        AppSingleton.getInstance().sendViewGA("Mode_Automation");

        // Runs before the columns are bound, so a schedule left modified is sent each time the
        // view is recreated.
        setScheduleIfNeeded();

        // For each column: find its view, attach an adapter that knows its column, then fill its
        // items after a short delay.
        for (int i = 0; i < 7; i++) {
            listView[i] = (ScheduleListView) v.findViewById(getListIdFromIndex(i));
            listView[i].setScheduleAdapter(new ScheduleAdapter(location.getModes(), listView[i], i));
            listView[i].setSchedule(scheduleInstance);
            // Copied to a final local so the delayed Runnable reads the column it was created for,
            // not the loop counter.
            final int index = i;
            listView[i].setBackgroundResource(R.drawable.shape_schedule_rectangle);

            listView[i].setPadding(0,PixelUtil.dpToPx(getActivity(),9),0,0);
            // Items are set 100 ms later rather than immediately; onResume also sets them
            // directly, so whichever runs last decides what the column shows.
            listView[i].postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView[index].setScheduleList(scheduleInstance.getScheduleForDayNew(dayIndexes[index]), index, scheduleInstance.getActiveScheduleItemIndex());
                }
            },100);

        }

        //populate hours
        LinearLayout linHours = (LinearLayout) v.findViewById(R.id.settings_schedule_lin_layout_hours);

        // The ruler is a blank spacer followed by 24 labels: midnight, 1 to 11, noon, then 1 to 11
        // of the afternoon, each in 24-hour or AM/PM form as Schedule.Is24HourFormat says.
        ArloTextView tvHour = new ArloTextView(activity);
        tvHour.setPadding(0, 0, 0, 0);
        tvHour.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tvHour.setIncludeFontPadding(false);

        // One LayoutParams with a 35 dp bottom margin is shared by the spacer and every label
        // except the last; that margin sets the spacing between hour rows.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        lp.bottomMargin = PixelUtil.dpToPx(getActivity(), 35);
        lp.topMargin = 0;

        ArloTextView tvHourSpace = new ArloTextView(activity);

        tvHourSpace.setLayoutParams(lp);

        tvHourSpace.setText("");
        linHours.addView(tvHourSpace);

        tvHour.setLayoutParams(lp);
        if (Schedule.Is24HourFormat()) {
            tvHour.setText("00:00");
        } else {
            tvHour.setText("12 AM");
        }
        linHours.addView(tvHour);

        for (int i = 1; i < 12; i++) {

            tvHour = new ArloTextView(activity);
            tvHour.setPadding(0, 0, 0, 0);
            tvHour.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tvHour.setHeight(PixelUtil.dpToPx(getActivity(), 14));
            tvHour.setLayoutParams(lp);
            tvHour.setIncludeFontPadding(false);
            if (Schedule.Is24HourFormat()) {
                // Zero-padded, so i = 3 gives "03:00" in 24-hour form and "3 AM" otherwise.
                tvHour.setText(String.format("%02d", i) + ":00");
            } else {
                tvHour.setText(String.valueOf(i) + " AM");
            }
            linHours.addView(tvHour);
        }

        tvHour = new ArloTextView(activity);
        tvHour.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tvHour.setHeight(PixelUtil.dpToPx(getActivity(), 14));
        tvHour.setPadding(0, 0, 0, 0);
        tvHour.setIncludeFontPadding(false);
        tvHour.setLayoutParams(lp);
        if (Schedule.Is24HourFormat()) {
            tvHour.setText("12:00");
        } else {
            tvHour.setText("12 PM");
        }
        linHours.addView(tvHour);

        for (int i = 1; i < 12; i++) {

            tvHour = new ArloTextView(activity);
            tvHour.setPadding(0, 0, 0, 0);
            tvHour.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tvHour.setHeight(PixelUtil.dpToPx(getActivity(), 14));

            // The final label (23:00 or 11 PM) gets fresh params without the bottom margin, so no
            // gap is added below the last row.
            if (i == 11) {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                tvHour.setLayoutParams(lp);
            } else {
                tvHour.setLayoutParams(lp);
            }
            tvHour.setIncludeFontPadding(false);
            if (Schedule.Is24HourFormat()) {
                // Adds 12 for the afternoon, so i = 5 shows "17:00", or "5 PM" in 12-hour form.
                tvHour.setText(String.valueOf(i + 12) + ":00");
            } else {
                tvHour.setText(String.valueOf(i) + " PM");
            }
            linHours.addView(tvHour);
        }

        // do not allow to swipe day in scheduler
        ArloTextView textViewArrows = (ArloTextView) v.findViewById(R.id.textview_schedule_day);
        // All seven days are visible at once, so the day title and the previous and next arrows
        // are hidden.
        textViewArrows.setVisibility(View.GONE);
        ImageView ivPreviousDay = (ImageView) v.findViewById(R.id.settings_schedule_previous_day);
        ivPreviousDay.setVisibility(View.GONE);
        ImageView ivNextDay = (ImageView) v.findViewById(R.id.settings_schedule_next_day);
        ivNextDay.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the legacy schedule and rebinds all columns synchronously, so the list reflects
        // the location's current data each time the fragment returns to the foreground.
        scheduleInstance = location.getLegacySchedule();
        for (int i = 0; i < 7; i++) {
            listView[i].setScheduleAdapter(new ScheduleAdapter(location.getModes(), listView[i], i));
            listView[i].setSchedule(scheduleInstance);
            listView[i].setScheduleList(scheduleInstance.getScheduleForDayNew(dayIndexes[i]), i,
                    scheduleInstance.getActiveScheduleItemIndex());
        }
    }

    /**
     * Does nothing unless the Schedule is flagged modified. Automation locations copy it into the
     * location's ArloSchedule and post it to "locations/<id>/schedules"; other locations are cast
     * to BaseStation and sent as the schedule's JSON. Both paths show a wait dialog that the
     * completion callback closes.
     */
    void setScheduleIfNeeded() {
        if(scheduleInstance.isModified()){
            if(location.hasAutomation()) {

                // Reached only when hasAutomation is true, where location is treated as an
                // ArloLocation.
                ArloSchedule schedule = ((ArloLocation) location).getSchedule();
                schedule.setLegacySchedule(scheduleInstance);
                AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(getActivity(), null, getResourceString(R.string.status_updating_schedule));
                HttpApi.getInstance().addArloAutomationSchedule((isSuccessful, responseCode, errorMessage) -> {
                    AppSingleton.getInstance().stopWaitDialog();
                    if(isSuccessful){
                        // The modified flag is cleared only on success, so a later call resends
                        // this edit after a failure.
                        scheduleInstance.setModified(false);
                    } else {
                        // Falls back to the generic failure text when the server gives no message.
                        VuezoneModel.reportUIError(null, (errorMessage != null ? errorMessage : getString(R.string.error_operation_failed)));
                    }
                },"locations/" + ((ArloLocation)location).getLocationInfo().getLocationId() + "/schedules", schedule);
            }else {
                AppSingleton.getInstance().startWaitDialogWithTitleAndMessage(getActivity(), null, getString(R.string.status_updating_schedule));
                HttpApi.getInstance().setSchedule((BaseStation)location, scheduleInstance.getScheduleJSONObject(), new IAsyncSSEResponseProcessor() {

                    // Only completion and failure matter for this request; the parsed JSON bodies
                    // are ignored.
                    @Override
                    public void parseJsonResponseObject(JSONObject response) {

                    }

                    @Override
                    public void parseJsonResponseArray(JSONArray response) {

                    }

                    @Override
                    public void onHttpFinished(boolean success, int responseCode, String strResponse) {
                        AppSingleton.getInstance().stopWaitDialog();
                        if (success) {
                            scheduleInstance.setModified(false);
                        } else {
                            // The response text, or an empty string when it is null, is filled
                            // into the error message format; the SSE failure path below does the
                            // same.
                            Toast.makeText(activity, AppSingleton.getInstance().getString(R.string.error_updating_schedule, strResponse != null ? strResponse : ""), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onHttpSSEFailed(boolean isSSEMode, int nRetryCount, String strResponse, String strMessage) {
                        Toast.makeText(activity, AppSingleton.getInstance().getString(R.string.error_updating_schedule, strResponse!=null?strResponse:""), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

    }

    @Override
    public SetupScreen getSetupScreen() {
        // The only screen part supplied is the R.layout.settings_schedule layout; every other
        // argument is null.
        return new SetupScreen(null, null, null, null, R.layout.settings_schedule, null, null);
    }

    @Override
    public void setupHeader(View v) {
        View bar_schedule = v.findViewById(R.id.bar_schedule);
        // Returns quietly when the inflated layout has no schedule bar.
        if (bar_schedule == null) {
            return;
        }

        // Three titles: back, the screen title, and Add, matching the commands onTextCmdClick
        // compares against.
        String titles[] = {getString(R.string.activity_back), getString(R.string.base_station_schedule_label_title), getString(R.string.activity_add)};
        bar.setup(bar_schedule, titles, null, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child manager field through reflection; if the
            // field does not exist or cannot be set, the exception is logged and detach completes
            // normally.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            Log.e(TAG_LOG, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG_LOG, e.getMessage());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MainScreenActivity.
        this.activity = (MainScreenActivity) activity;

    }

    @Override
    public void onTextCmdClick(String strCmd) {

        // Back first sends any pending schedule change, then pops; the request keeps running after
        // the pop and its callback closes the wait dialog.
        if (getBackString().equals(strCmd)) {
            setScheduleIfNeeded();
            onBackPressed();
        } else if (getString(R.string.activity_add).equals(strCmd)) {

            // The editor receives adding mode, the target day and the same location key onCreate
            // read, chosen by whether the location is a BaseStation.
            Bundle props = new Bundle();

            props.putBoolean("com.torvilor.android.SCHEDULE_IS_ADDING_MODE", true);
            props.putInt("com.torvilor.android.SCHEDULE_INDEX_DAY", dayIndexes[indexDay]);
            if(location instanceof BaseStation){
                props.putString("com.torvilor.android.BASESTATION",  location.getLocationGatewayDeviceId());
            }else{
                props.putString("com.torvilor.android.ARLO_LOCATION",  ((ArloLocation)location).getLocationInfo().getLocationId());
            }
            startNextFragment(new SupportFragmentKlassBundle(props, SettingsScheduleModeFragment.class));

        }
    }

    /**
     * Uses indexDay as left by onCreate, so it returns dayIndexes[0].
     */
    public  int getCurrentDayIndex(){
        return dayIndexes[indexDay];
    }

    @Override
    public boolean onBackPressed() {
        try {
            FragmentManager fm = getFragmentManager();
            if (null != fm) {
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG_LOG, "Throwable caught in ModeViewFragment onBackPressed: " + e.getMessage());
        }
        return false;
    }

    public int getListIdFromIndex(int index) {
        // Column 0 and any index outside 1 to 6 map to the first list id.
        switch (index) {
            case 1:
                return R.id.settings_schedule_listview2;
            case 2:
                return R.id.settings_schedule_listview3;
            case 3:
                return R.id.settings_schedule_listview4;
            case 4:
                return R.id.settings_schedule_listview5;
            case 5:
                return R.id.settings_schedule_listview6;
            case 6:
                return R.id.settings_schedule_listview7;
            default:
                return R.id.settings_schedule_listview;
        }
    }



    /**
     * Bridges one column to its ScheduleListView: it supplies fixed placeholder rows and turns a
     * tapped ScheduleItem into the editor fragment for that column's day.
     */
    public class ScheduleAdapter implements ScheduleListAdapter {

        Map<String, BaseMode> mapModes;
        ArloTextView headerView;
        ScheduleListView innerList;
        int iDayIndex;
        public ScheduleAdapter(Map<String, BaseMode> modes, ScheduleListView sliv, int iDay) {

            mapModes = modes;
            innerList = sliv;
            iDayIndex = iDay;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a fresh simple_list_item_1 on each call without reusing the passed view.
            return getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, innerList, false);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Registration is ignored, so data set notifications never reach an observer through this
         * adapter.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }


        @Override
        public int getCount() {
            // Fixed row count, independent of the schedule's contents.
            return 25;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void onScheduleItemSelected(ScheduleItem item) {
                // Only items whose mode is known and is not DISARMED open the editor; others are
                // ignored. The editor gets the item index, this column's day index and the
                // location key.
                BaseMode mode = mapModes.get(item.getModeId());
                if(mode!=null && mode.getModeType() != BaseMode.ModeType.DISARMED) {
                    Bundle props = new Bundle();

                    props.putInt("com.torvilor.android.SCHEDULE_ITEM_ID", item.getIndex());
                    props.putInt("com.torvilor.android.SCHEDULE_INDEX_DAY", dayIndexes[iDayIndex]);
                    if(location instanceof BaseStation){
                        props.putString("com.torvilor.android.BASESTATION",  location.getLocationGatewayDeviceId());
                    }else{
                        props.putString("com.torvilor.android.ARLO_LOCATION",  ((ArloLocation)location).getLocationInfo().getLocationId());
                    }
                    startNextFragment(new SupportFragmentKlassBundle(props,SettingsScheduleModeFragment.class));
                }
        }

        public Map<String, BaseMode> getMapModes() {
            return mapModes;
        }
    }


}
