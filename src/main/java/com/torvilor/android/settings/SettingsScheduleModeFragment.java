/*
 * Edits one legacy schedule entry of a base station or automation location, or creates a new one,
 * and copies it onto the weekdays ticked in a row of seven checkboxes. onCreate resolves the
 * location and builds a working ScheduleItem, either a copy of a stored item or an 08:00–17:00
 * default, plus four list rows: mode, day checkboxes, start time and stop time. The adapter's
 * getView wires the checkboxes the first time their row is inflated, tagging each with a day index
 * and, when editing, ticking every day that already holds an item with the same mode and times.
 * The mode and time dialogs change only the working item and its rows, and set modifiedFlag. On
 * save the working item is written back to its own day, merged into or added to the other ticked
 * days, and removed from days that were ticked at first but are now cleared; then the fragment
 * pops itself off the back stack.
 */
package com.torvilor.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloAutomationConfig;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.BaseLocation;
import com.torvilor.android.modes.BaseMode;
import com.torvilor.android.schedule.Schedule;
import com.torvilor.android.schedule.ScheduleItem;
import com.torvilor.android.settings.fragments.CommonFlowBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.LocaleUtils;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloCheckBox;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsScheduleModeFragment extends CommonFlowBaseFragment {

    public static final String TAG = SettingsScheduleModeFragment.class.getCanonicalName();
    public Bundle args;

    EntryItem itemModeTitle;
    EntryItem itemStartTime;
    /**
     * Matches the list position of the start-time row, since onCreate adds the rows in the order
     * mode, checkboxes, start, stop; STOP_TIME_POSITION likewise matches the stop row.
     */
    static int START_TIME_POSITION = 2;
    EntryItem itemStopTime;
    static int STOP_TIME_POSITION = 3;
    EntryItem itemChecks;
    /**
     * Set by any checkbox click, accepted time change or mode choice; on save, the edited item
     * overwrites its stored copy on its own day only when this is set.
     */
    private boolean modifiedFlag;
    ArrayList<Item> items = new ArrayList<>(2);
    private Schedule scheduleInstance;
    /**
     * Guards getView so the initial ticks taken from existing schedule items are applied only
     * once.
     */
    private boolean bSetInitialChecks;
    /**
     * Indexed by checkbox slot in display order, not by day; true for each slot whose day held a
     * matching item when the screen opened. mIntialItemDay keeps that item so save can update it
     * and delete can remove it by index.
     */
    private boolean[] bInitialCheck = new boolean[]{false, false, false, false, false, false, false};
    private ScheduleItem[] mIntialItemDay = new ScheduleItem[]{null, null, null, null, null, null, null};
    /**
     * True when the arguments ask for a new item; then no initial ticks are read, nothing is
     * deleted on save, and the item's own day is written like any other ticked day.
     */
    private boolean bIsAdding = false;
    ModeSettingsEntryAdapter adapter;
    String[] weekdays;
    /**
     * Working item that the dialogs edit; the stored schedule is only touched from onTextCmdClick.
     */
    ScheduleItem mItem;
    /**
     * Day index from the arguments; both time-picker branches place new times on this day, and
     * save updates the stored item on this day.
     */
    int indexDay;

    /**
     * Filled in display order by the adapter's getView; each box's tag is the Integer day index it
     * stands for, shown as Monday for 0 through Sunday for 6. The array holds no boxes until the
     * checkbox row is first inflated.
     */
    ArloCheckBox []checkBoxes = new ArloCheckBox[7];
    View.OnClickListener CheckClickListener;

    protected ThreeActionsBar bar;
    private BaseLocation location;

    private int initialDay = -1; // first day of the week as reported by Calendar (1 for Sunday, 2 for Monday)

    public SettingsScheduleModeFragment() {
        // The header bar created here is filled later by setupHeader.
        bar = new ThreeActionsBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale's first weekday decides only the order of the checkboxes: a value of 1
        // (Sunday) puts Sunday in the first slot, and any other value starts at Monday.
        Calendar cal = Calendar.getInstance(LocaleUtils.getDefaultFormatLocale());
        initialDay = cal.getFirstDayOfWeek();

        // A base-station id takes precedence over an automation location id; with neither, or with
        // an id that resolves to nothing, location stays null.
        if(getArguments().getString("com.torvilor.android.BASESTATION") != null)
        {
            location = DeviceUtils.getInstance().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        }
        else if(getArguments().getString("com.torvilor.android.ARLO_LOCATION") != null)
        {
            location = ArloAutomationConfig.getInstance().getLocationById(getArguments().getString("com.torvilor.android.ARLO_LOCATION"));
        }
        // Without a location or legacy schedule there is nothing to edit, so the fragment leaves
        // before any row or item is built.
        if(location == null || location.getLegacySchedule() == null)
        {
            Log.e(TAG_LOG,"BS or devie type null in SettingsScheduleModeFragment");
            onBack();
            return;
        }

        bSetInitialChecks = false;

        scheduleInstance = location.getLegacySchedule();

        // Shared by all seven checkboxes through SetCustomCheck; a click only marks the screen
        // modified, because the boxes themselves are read at save time.
        CheckClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifiedFlag = true;
            }
        };

        weekdays = Schedule.getWeekdayShortNamesArray();
        args = getArguments();
        // getInt yields 0 when the day argument is absent.
        int dayIndex = args.getInt("com.torvilor.android.SCHEDULE_INDEX_DAY");
        indexDay=dayIndex;
        bIsAdding = args.getBoolean("com.torvilor.android.SCHEDULE_IS_ADDING_MODE", false);
        // A new item defaults to the first mode the location lists; when that mode is disarmed,
        // the second one is taken instead.
        if(bIsAdding)
        {
            Iterator<BaseMode> modes_iterator = location.getModes().values().iterator();
            BaseMode defaultMode = modes_iterator.next();
            if(defaultMode.getModeType() == BaseMode.ModeType.DISARMED)
                defaultMode = modes_iterator.next();

            String modeId = defaultMode.getModeId();
            final int startTime = Schedule.getTimeInSeconds(dayIndex, 8, 0);
            // The constructor's start is the day's first second and is replaced just below by
            // 08:00 on that day; -1 is the same index the save path uses for items not yet stored.
            mItem = new ScheduleItem(dayIndex * Schedule.SECONDS_IN_DAY, modeId, -1);
            mItem.setStartTime(startTime);

            int hour = 17;
            int minute = 0;

            int endtime = Schedule.getTimeInSeconds(dayIndex, hour, minute);
            mItem.setStopTime(endtime);

        }
        else
        {
            // Editing builds a separate ScheduleItem from the stored item's start, mode id, index
            // and stop, so dialog changes stay off the stored item until save.
            int itemIndex = args.getInt("com.torvilor.android.SCHEDULE_ITEM_ID");
            ScheduleItem storedItem = scheduleInstance.getScheduleItemAtNew(dayIndex, itemIndex);
            mItem = new ScheduleItem(storedItem.getStartTime(), storedItem.getModeId(), storedItem.getIndex());
            mItem.setStopTime(storedItem.getStopTime());
        }

        // The subtitle depends on the mode type and on whether the location is a base station of
        // type arloq or arloqs; those two types get the plain descriptions, and other locations
        // get the g3 ones.
        BaseMode mode = location.getMode(mItem.getModeId());
        String modeTitle = mode.getModeName();
        String modeSubtitle= "";
        if(mode.getModeType() == BaseMode.ModeType.DISARMED)
        {
            if(location instanceof BaseStation && (((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq
                    || ((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs))
                modeSubtitle= getString(R.string.mode_disarmed_description);
            else
                modeSubtitle= getString(R.string.mode_disarmed_description_g3);
        }
        else if(mode.getModeType() == BaseMode.ModeType.ARMED)
        {
            if(location instanceof BaseStation && (((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq
                    || ((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs))
                modeSubtitle= getString(R.string.mode_armed_description);
            else
                modeSubtitle= getString(R.string.mode_armed_description_g3);
        }
        else
        {
            // For custom modes, locations that are not base stations and arloq or arloqs base
            // stations get the custom description. Other base stations parse the number after
            // "mode" in the id, so "mode3" gives 3 and the custom text, while 0 and 1 leave the
            // subtitle empty; such ids must read "mode" plus digits or parseInt throws.
            if(!(location instanceof BaseStation) || ((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq
                    || ((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs)
                modeSubtitle= getString(R.string.mode_custom_description);
            else
            {
                int mode_index = Integer.parseInt(mItem.getModeId().replace("mode", ""));
                if (mode_index == 0 || mode_index == 1)
                    modeSubtitle = "";
                else
                    modeSubtitle = getString(R.string.mode_custom_description);
            }
        }
        // Rows are added in a fixed order: mode (0), checkboxes (1), start (2), stop (3). The
        // click handler in onCreateView depends on the mode row being at position 0.
        itemModeTitle = new EntryItem(modeTitle, modeSubtitle );
        itemModeTitle.setDrawableId(R.drawable.schedule_circle);
        items.add(itemModeTitle);


        itemChecks = new EntryItem("", "");
        // The checkbox view is inflated here without a parent; the adapter finds and wires its
        // boxes the first time the row is drawn.
        View cview = View.inflate(getContext(), R.layout.list_item_entry_day_of_week_checkboxes, null);
        itemChecks.setCustomView(cview);

        items.add(itemChecks);


        itemStartTime = new EntryItem(getResourceString(R.string.base_station_schedule_label_start_time), mItem.getStartTimeHours(false));
        itemStartTime.setCustomLayoutResource(R.layout.list_item_entry_right_justified);
        itemStartTime.setCustomLayout(true);
        items.add(itemStartTime);

        itemStopTime = new EntryItem(getResourceString(R.string.base_station_schedule_label_stop_time), mItem.getStopTimeHours(true));
        itemStopTime.setCustomLayoutResource(R.layout.list_item_entry_right_justified);
        itemStopTime.setCustomLayout(true);
        items.add(itemStopTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View base = super.onCreateView(inflater, container, savedInstanceState);


        adapter = new ModeSettingsEntryAdapter(getActivity(), items);

        ListView listView = (ListView) base.findViewById(R.id.listview_settings_schedule_mode);
        listView.setAdapter(adapter);
        // A click whose item id is 1 does nothing. The mode row at position 0 opens the mode
        // chooser, and every other row opens the time picker.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                if (id == 1)
                    return;
                if (position == 0) {
                    showSelectAlert();
                }
                else {

                    EntryItem item = (EntryItem)adapter.getItem(position);
                    String title = item.getTitle();
                    // Start versus stop is decided by matching the row title against the start
                    // label, so any row not titled that way is treated as the stop row.
                    boolean bIsStart = title.equals(getResourceString(R.string.base_station_schedule_label_start_time));
                    showTimePickerDialog(bIsStart, bIsStart ? mItem.getStartDayIndex() : mItem.getStopDayIndex());
                }
            }
        });

        // Deletion is not offered as a button; unticking the item's own day before saving removes
        // it through DeleteForCheckBoxes instead.
        Button btnDelete = (Button)base.findViewById(R.id.btn_settings_schedule_delete_mode);
        if(btnDelete!=null)
        {
            btnDelete.setVisibility(View.GONE);
        }

        return base;
    }

    @Override
    public void onTextCmdClick(String cmdname)
    {
        // The own-day write happens here because SaveForCheckBoxes skips the item's start day when
        // editing; it needs modifiedFlag and that day still ticked. Copies and merges to other
        // days follow, then deletions of unticked days.
        if (getSaveString().contentEquals(cmdname)){
            if(modifiedFlag) {
                if (!bIsAdding) {
                    if (GetCheckFromDayOfWeekIndex(mItem.getStartDayIndex()))
                        scheduleInstance.updateScheduleItem(indexDay, mItem.getIndex(), mItem);
                }
            }
            SaveForCheckBoxes();
            if (!bIsAdding)
                DeleteForCheckBoxes();
            // The schedule is flagged modified on every save, even when nothing changed.
            scheduleInstance.setModified(true);
            onBackPressed();
        }
        else if(getBackString().equals(cmdname))
        {
            onBackPressed();
        }
    }

    @Override
    public boolean onBackPressed() {

        // Returns true whenever a FragmentManager exists, whether or not an entry was popped;
        // returns false only with no manager or after a caught throwable.
        try{
            FragmentManager fm = getFragmentManager();
            if (fm != null){
                if (fm.getBackStackEntryCount() > 0)
                    fm.popBackStack();

                return true;
            }
        }
        catch(Throwable e){
            Log.e(TAG_LOG, "Throwable caught in ModeViewFragment onBackPressed: "+ e.getMessage());
        }

        return false;
    }


    // VIEW STUFF

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreen(null, null, null, null, R.layout.settings_schedule_mode, null, null);
    }

    @Override
    public void setupHeader(View rootView){
        View barView = rootView.findViewById(R.id.bar_schedule);

        //if the view was not retrieved return
        if (barView == null){
            return;
        }

        Integer icons[] = null;
        // The third label is the same save string that onTextCmdClick compares the command name
        // with; no icons are passed.
        String buttons [] = {getString(R.string.activity_back), location.getName(), getSaveString()};
        bar.setup(barView, buttons, icons, this);
    }

    private void showTimePickerDialog(final boolean bStartingTime, final int day)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The picker is seeded with the item's current start or stop time and uses 24-hour form
        // when Schedule says so.
        final TimePicker picker = new TimePicker(getContext());
        picker.setIs24HourView(Schedule.Is24HourFormat());

        int hour = 0, min = 0;

        if(bStartingTime) {
            hour = mItem.getStartHour();
            min = mItem.getStartMinute();
        }
        else {
            hour = mItem.getStopHour();
            min = mItem.getStopMinute();
        }
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(min);

        builder.setView(picker);

        // The OK button gets no listener here; it is replaced after the dialog is shown, so a
        // rejected time can keep the dialog open.
        builder.setNegativeButton(getResourceString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setPositiveButton(getResourceString(android.R.string.ok), null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                // A listener set on the Button itself bypasses the dialog's automatic dismiss. The
                // dialog closes only through the dismiss call at the end of a valid edit, and each
                // error path shows a toast and returns with the dialog still open.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (bStartingTime) {
                            int dayI = indexDay;

                            // clearFocus commits any value typed into the picker's fields before
                            // the hour and minute are read.
                            picker.clearFocus();
                            int hour, min;
                            hour = picker.getCurrentHour();
                            min = picker.getCurrentMinute();

                            // Minutes since midnight; 08:30 gives 510. A new start must be strictly
                            // earlier than the current stop clock time.
                            int allMinutes = hour * 60 + min;
                            // A stop hour of 0 counts as 24:00, so with the stop at 00:00 (1440) a
                            // start of 23:30 (1410) is accepted, while a start of 17:00 against a
                            // 17:00 stop (1020 vs 1020) is rejected.
                            int stopMinutes = (mItem.getStopHour() == 0 ? 24 : mItem.getStopHour()) * 60 + mItem.getStopMinute();
                            if (allMinutes >= stopMinutes) {
                                Toast toast = Toast.makeText(getContext(), getString(R.string.mode_schedule_error_start_time_later_than_stop_time), Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }
                            // The new start is placed on indexDay in seconds; the stop is left
                            // untouched, so the pair stays ordered as checked above.
                            final int startTime = Schedule.getTimeInSeconds(dayI, hour, min);
                            mItem.setStartTime(startTime);


                            itemStartTime.setSubtitle(mItem.getStartTimeHours(false));
                        }
                        else {
                            int dayI = indexDay;

                            picker.clearFocus();
                            int hour, min;
                            hour = picker.getCurrentHour();
                            min = picker.getCurrentMinute();

                            int allMinutes = hour * 60 + min;
                            int startMinutes = mItem.getStartHour() * 60 + mItem.getStartMinute();
                            // The stop is rejected when indexDay is before the item's start day,
                            // or on the same day and not strictly later. A start of 08:00 (480)
                            // with a stop of 08:00 (480) fails, and a stop of 17:30 (1050) passes.
                            if (dayI < mItem.getStartDayIndex() || (dayI == mItem.getStartDayIndex() && allMinutes <= startMinutes)) {
                                Toast toast = Toast.makeText(getContext(), getString(R.string.mode_schedule_error_stop_time_earlier_than_start_time), Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }

                            int endTime = Schedule.getTimeInSeconds(dayI, hour, min);
                            mItem.setStopTime(endTime);

                            itemStopTime.setSubtitle(mItem.getStopTimeHours(true));
                        }
                        // Reached only after a valid change; the row subtitle was set above, and
                        // the adapter redraw shows it.
                        modifiedFlag = true;

                        adapter.notifyDataSetChanged();
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    private void showSelectAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Offers every mode except disarmed ones and preselects the item's current mode. If that
        // mode is disarmed or not listed, indexOf(null) gives -1 and nothing is preselected.
        List<BaseMode> modeList = new ArrayList<>();

        BaseMode currentMode = null;
        for(BaseMode mode: location.getModes().values())
        {
            if(mode.getModeType() == BaseMode.ModeType.DISARMED)
                continue;
            modeList.add(mode);

            if (mode.getModeId().equalsIgnoreCase(mItem.getModeId()))
                currentMode = mode;
        }
        // ArrayAdapter shows each BaseMode by its toString text; the null click listener leaves
        // the choice in the list until OK reads it.
        builder.setSingleChoiceItems(new ArrayAdapter(getContext(), android.R.layout.select_dialog_singlechoice, modeList), modeList.indexOf(currentMode), null);

        builder.setTitle(getResourceString(R.string.navigation_label_mode))
                .setNegativeButton(getResourceString(android.R.string.cancel),
                        null)
                        .setPositiveButton(getResourceString(android.R.string.ok),  (dialog, which) ->
                        {
                            ListView lw = ((AlertDialog)dialog).getListView();
                            BaseMode checkedMode;
                            int checkedPos = lw.getCheckedItemPosition();
                            // With no choice the handler returns without changes, and the
                            // builder's OK button still closes the dialog.
                            if (checkedPos < 0)
                                return;
                            checkedMode = modeList.get(checkedPos);
                            // Only the working item and the mode row change here; the stored
                            // schedule waits for save.
                            mItem.setModeInfo(checkedMode.getModeId(), checkedMode.getModeName());
                            modifiedFlag = true;
                            String subtitle = "";
                            // The subtitle is picked by comparing with the location's own disarmed
                            // and armed mode ids, using the same arloq/arloqs split as onCreate;
                            // every other mode gets the custom description.
                            if(location.getDisarmedMode() != null && checkedMode.getModeId().equalsIgnoreCase(location.getDisarmedMode().getModeId()))
                            {
                                if(location instanceof BaseStation && (((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq
                                        || ((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs))
                                    subtitle= getString(R.string.mode_disarmed_description);
                                else
                                    subtitle= getString(R.string.mode_disarmed_description_g3);
                            }
                            else if(location.getArmedMode() != null && checkedMode.getModeId().equalsIgnoreCase(location.getArmedMode().getModeId()))
                            {
                                if(location instanceof BaseStation && (((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq
                                        || ((BaseStation)location).getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs))
                                    subtitle= getString(R.string.mode_armed_description);
                                else
                                    subtitle= getString(R.string.mode_armed_description_g3);
                            }
                            else
                            {
                                subtitle= getString(R.string.mode_custom_description);
                            }
                            itemModeTitle.setSubtitle(subtitle);
                            itemModeTitle.setTitle(checkedMode.getModeName());
                            adapter.notifyDataSetChanged();

                            dialog.dismiss();
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        VuezoneModel.setArloTheme(alertDialog);

    }


    //CHECK BOX CUSTOM FUNCTIONS
    public ArloCheckBox SetCustomCheck(int idResource, View cview) {
        // Looks the box up in the checkbox row and keeps its checked state across
        // setSchedule(true) and the listener attach, by reading the state first and writing it
        // back. The box is returned for the checkBoxes array.
        ArloCheckBox checkBox = (ArloCheckBox) cview.findViewById(idResource);
        boolean bState = checkBox.isChecked();
        checkBox.setSchedule(true);
        checkBox.setOnClickListener(CheckClickListener);
        checkBox.setChecked(bState);

        return checkBox;
    }

    public void SetInitialCheckFromIndex(ScheduleItem item, boolean checkState)
    {
        // Finds the slot whose tag equals the item's start day, sets it to checkState, and records
        // the slot as initially present with this item, whatever checkState is. Only the first
        // matching slot is touched, and with no match nothing changes; a later call for the same
        // day replaces the recorded item.
        int index = item.getStartDayIndex();
        int i;
        for(i=0;i<7;i++) {
            int tag=(Integer)checkBoxes[i].getTag();
            if(tag == index) {
                checkBoxes[i].setChecked(checkState);
                bInitialCheck[i] = true;
                mIntialItemDay[i] = item;
                return;
            }
        }
    }

    public boolean GetCheckFromIndex(int index)
    {
        // index is a slot in display order, not a day index.
        return checkBoxes[index].isChecked();
    }

    /**
     * Searches by day tag rather than by slot, and gives false when no box carries that tag.
     */
    public boolean GetCheckFromDayOfWeekIndex(int idx)
    {
        int i;
        boolean result = false;
        for(i=0;i<7;i++) {
            int tag=(Integer)checkBoxes[i].getTag();
            if(tag == idx) {
                result = checkBoxes[i].isChecked();
            }
        }
        return result;
    }

    //DATA FUNCTIONS
    void SetStopTimeFromHourMinuteDay(ScheduleItem item, int day, int hour, int minutes)
    {
        // A stop of 00:00 that is not after the start means the midnight ending this day, so it
        // becomes this day's 23:59 plus 60 seconds; any other stop is used as computed.
        int stopT = Schedule.getTimeInSeconds(day, hour, minutes);
        if(hour == 0 && minutes == 0 && item.getStartTime() >= stopT) { stopT = Schedule.getTimeInSeconds(day, 23, 59) + 60; /* midnight ends the day */ }
        item.setStopTime(stopT);
    }

    void SaveForCheckBoxes() {
        int i;
        try{
            for (i = 0; i < 7; i++) {

                Integer day = ((Integer) checkBoxes[i].getTag());

                // When editing, the item's own start day is skipped because onTextCmdClick already
                // wrote it; when adding, every ticked day, the item's own day included, gets a
                // copy.
                if ((bIsAdding || day != mItem.getStartDayIndex()) && GetCheckFromIndex(i) == true) {
                    // Offset of the start within its own day, reused to place the same clock time
                    // on each target day.
                    int relative_start_time = mItem.getStartTime() - mItem.getStartDayIndex() * Schedule.SECONDS_IN_DAY;
                    int stopHour = mItem.getStopHour();
                    int stopMinute = mItem.getStopMinute();
                    String modeName = location.getMode(mItem.getModeId()).getModeName();

                    // A slot with no recorded item either merges into an existing item of the same
                    // mode on that day or adds a new one.
                    if (bInitialCheck[i] == false) { /// item is not in the db

                        boolean added = false;
                        int j;
                    /* Check for intersect items */
                        for (j = 0; j < scheduleInstance.getModesOnDayCountNew(day); j++) {
                            ScheduleItem item = scheduleInstance.getScheduleItemAtNew(day, j);

                            // Only the first item with the same mode that overlaps or touches the
                            // working item (see CheckHourMinIntersect) is merged; the loop stops
                            // after it.
                            if (item.getModeId().contentEquals(mItem.getModeId()) &&
                                    CheckHourMinIntersect(item, mItem) == true) {
                                // There is already an item with the same mode and intersect it. We just modify it

                                scheduleInstance.setModified(true);
                                // The merge keeps the earlier start and the later stop clock time,
                                // counting hour 0 as 24. An existing 09:00–12:00 and a new
                                // 08:00–10:00 give 08:00–12:00, because 720 > 600 minutes keeps
                                // the existing stop.
                                int new_start_time = Math.min(item.getStartTime(), day * Schedule.SECONDS_IN_DAY + relative_start_time);

                                item.setStartTime(new_start_time);

                                if (TimeUnit.HOURS.toMinutes(item.getStopHour() == 0 ? 24 : item.getStopHour()) + item.getStopMinute() > TimeUnit.HOURS.toMinutes(mItem.getStopHour() == 0 ? 24 : mItem.getStopHour()) + mItem.getStopMinute()) {
                                    SetStopTimeFromHourMinuteDay(item, day, item.getStopHour(), item.getStopMinute());
                                } else {
                                    SetStopTimeFromHourMinuteDay(item, day, stopHour, stopMinute);
                                }

                                scheduleInstance.updateScheduleItem(day, item.getIndex(), item);

                                added = true;

                                break;
                            }
                        }

                        if (added == false) {
                            // With no overlap, a new item with index -1 is added, using the
                            // working item's start offset and stop on this day.
                            int start_time = relative_start_time + day * Schedule.SECONDS_IN_DAY;
                            ScheduleItem newItem = new ScheduleItem(start_time, mItem.getModeId(), -1);

                            SetStopTimeFromHourMinuteDay(newItem, day, stopHour, stopMinute);

                            scheduleInstance.addScheduleItem(day, newItem);
                        }

                    } else { /// item is in the db, only needs change.

                        // A slot recorded when the screen opened already has its item on that day;
                        // the item is refetched by its index and given the working item's start,
                        // stop and mode.
                        ScheduleItem item = scheduleInstance.getScheduleItemAtNew(day, mIntialItemDay[i].getIndex());
                        item.setStartTime(relative_start_time + day * Schedule.SECONDS_IN_DAY);
                        SetStopTimeFromHourMinuteDay(item, day, stopHour, stopMinute);
                        item.setModeInfo(mItem.getModeId(), modeName);

                        scheduleInstance.updateScheduleItem(day, item.getIndex(), item);
                    }
                }
            }
        }
        catch(Throwable e){
            // Any throwable ends the loop, so slots after the failing one are not written; the
            // error is only logged at debug level.
            if (e.getMessage() != null)
                Log.d(TAG_LOG, e.getMessage());
        }
    }

    /**
     * Removes the recorded item for every slot that was ticked when the screen opened and is
     * unticked now, the item's own day included, which is how an edited item gets deleted. It is
     * called only when editing, after SaveForCheckBoxes.
     */
    void DeleteForCheckBoxes() {
        int i;
        try{
            for (i = 0; i < 7; i++) {
                Integer day = ((Integer) checkBoxes[i].getTag());
                if(bInitialCheck[i] == true && GetCheckFromIndex(i) == false) {
                    scheduleInstance.deleteScheduleItemNew(day, mIntialItemDay[i].getIndex());
                    scheduleInstance.setModified(true);
                }
            }
        }
        catch(Throwable e){
            if (e.getMessage() != null)
                Log.d(TAG_LOG, e.getMessage());
        }
    }

    /**
     * Two items are disjoint only when one starts strictly earlier and stops strictly before the
     * other starts; every other case counts as overlap, touching ranges included. For 08:00–10:00
     * and 10:00–12:00 neither test holds, because 10:00 is not before 10:00, so the result is
     * true. Only hours and minutes are compared, never days.
     */
    public boolean CheckHourMinIntersect( ScheduleItem a, ScheduleItem b ) {
        // a stop hour of 0 means midnight at the end of the day
        int astop = a.getStopHour() == 0 ? 24 : a.getStopHour();
        int bstop = b.getStopHour() == 0 ? 24 : b.getStopHour();

        if((a.getStartHour() < b.getStartHour() || (a.getStartHour() == b.getStartHour() && a.getStartMinute() < b.getStartMinute())) &&
                (astop < b.getStartHour() || (astop == b.getStartHour() && a.getStopMinute() < b.getStartMinute())))
            return false;
        if((b.getStartHour() < a.getStartHour() || (b.getStartHour() == a.getStartHour() && b.getStartMinute() < a.getStartMinute())) &&
                (bstop < a.getStartHour() || (bstop == a.getStartHour() && b.getStopMinute() < a.getStartMinute())))
            return false;

        return true;
    }

    // CUSTOM CLASS FOR THE LIST VIEW
    private class ModeSettingsEntryAdapter extends EntryAdapter {


        public ModeSettingsEntryAdapter(Context context, ArrayList<Item> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is returned as it is, so the boxes are found and tagged only when
            // the checkbox row is first inflated.
            View v = view;

            if (view == null)
                v = super.getView(position, view, parent);

            Item i = items.get(position);

            if (i == itemChecks) {

                View cview = itemChecks.getCustomView();

                if (cview != null && view == null) {
                    String dayOfWeek = "";

                    // prevDay is the day tag for the next slot. Starting at 6 when the week starts
                    // on Sunday puts Sunday first and then wraps to Monday (0); otherwise the
                    // slots run from Monday to Sunday.
                    int prevDay = 0;
                    if (initialDay == 1) {
                        prevDay = 6;
                    }

                    for (int j = 0; j < 7; ++j) {

                        Log.i(TAG_LOG, "Package Name : " + getActivity().getPackageName());

                        // Box and label ids are looked up by the names checkbox_j and
                        // checkbox_label_j. If the resource lookup gives 0, the R.id field of that
                        // name is read by reflection, and a failed lookup is only logged.
                        int iCurrentCheckBox = getResources().getIdentifier("checkbox_" + j, "id", getActivity().getPackageName());
                        Log.i(TAG_LOG, "iCurrentCheckBox : " + iCurrentCheckBox);
                        if (iCurrentCheckBox == 0) {
                            Log.e(TAG_LOG, "iCurrentCheckBox Error -- no id found for: " + "checkbox_" + j);
                            try {
                                iCurrentCheckBox = R.id.class.getField("checkbox_" + j).getInt(null);
                            } catch (Throwable exception) {
                                Log.e(TAG_LOG, "R.id.class.getField -- no id found for: " + "checkbox_" + j);
                            }
                        }
                        int iCurrentCheckBoxText = getResources().getIdentifier("checkbox_label_" + j, "id", getActivity().getPackageName());
                        Log.i(TAG_LOG, "iCurrentCheckBoxText : " + iCurrentCheckBoxText);
                        if (iCurrentCheckBoxText == 0) {
                            Log.e(TAG_LOG, "iCurrentCheckBoxText Error -- no id found for: " + "checkbox_label_" + j);
                            try {
                                iCurrentCheckBoxText = R.id.class.getField("checkbox_label_" + j).getInt(null);
                            } catch (Throwable exception) {
                                Log.e(TAG_LOG, "R.id.class.getField -- no id found for: " + "checkbox_label_" + j);
                            }
                        }
                        ArloTextView dayLabel = (ArloTextView) cview.findViewById(iCurrentCheckBoxText);
                        checkBoxes[j] = SetCustomCheck(iCurrentCheckBox, cview);

                        // The label follows the tag, not the slot: tag 0 is shown as Monday and 6
                        // as Sunday.
                        switch (prevDay) {
                            case 0:
                                dayOfWeek = getString(R.string.mode_schedule_dow_mon);
                                break;
                            case 1:
                                dayOfWeek = getString(R.string.mode_schedule_dow_tue);
                                break;
                            case 2:
                                dayOfWeek = getString(R.string.mode_schedule_dow_wed);
                                break;
                            case 3:
                                dayOfWeek = getString(R.string.mode_schedule_dow_thu);
                                break;
                            case 4:
                                dayOfWeek = getString(R.string.mode_schedule_dow_fri);
                                break;
                            case 5:
                                dayOfWeek = getString(R.string.mode_schedule_dow_sat);
                                break;
                            case 6:
                                dayOfWeek = getString(R.string.mode_schedule_dow_sun);
                                break;
                        }

                        dayLabel.setText(dayOfWeek);
                        checkBoxes[j].setTag(Integer.valueOf(prevDay));
                        prevDay++;

                        if (prevDay > 6)
                            prevDay = 0;
                    }

                    // Runs only once and only when editing. The item's own day is ticked first,
                    // then every day holding an item of the same mode with identical start and
                    // stop hours and minutes is ticked and recorded, so one save edits all these
                    // copies together.
                    if (bSetInitialChecks == false && bIsAdding == false) {
                        bSetInitialChecks = true;
                        SetInitialCheckFromIndex(mItem, true);

                        for (int day = 0; day < 7; day++) {

                            for (int k = 0; k < scheduleInstance.getModesOnDayCountNew(day); k++) {

                                ScheduleItem item = scheduleInstance.getScheduleItemAtNew(day, k);

                                if (item.getModeId().contentEquals(mItem.getModeId())) {

                                    Log.d("ITEM", "getStartHour():" + item.getStartHour() + "getStopHour():" + item.getStopHour() + "getStopMinute():" + item.getStopMinute() + "getModeId():" + item.getModeId());
                                    if (item.getStartHour() == mItem.getStartHour() &&
                                            item.getStartMinute() == mItem.getStartMinute() &&
                                            item.getStopHour() == mItem.getStopHour() &&
                                            item.getStopMinute() == mItem.getStopMinute()) {

                                        SetInitialCheckFromIndex(item, true);
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (i == itemStartTime || i == itemStopTime) {

                // The time rows always show the working item's times, so notifyDataSetChanged
                // after a picker edit is enough to refresh them.
                TextView textView = (TextView) v.findViewById(R.id.list_item_entry_summary);
                textView.setTextColor(AppSingleton.getInstance().getResources().getColor(R.color.arlo_green));
                if (i == itemStartTime) {
                    textView.setText(mItem.getStartTimeHours(false));
                } else {
                    textView.setText(mItem.getStopTimeHours(true));
                }
            }
            else if(i == itemModeTitle)
            {
                ImageView iconView = (ImageView)v.findViewById(R.id.list_item_entry_icon);
                TextView subtitle = (TextView)v.findViewById(R.id.list_item_entry_summary);
                TextView title = (TextView)v.findViewById(R.id.list_item_entry_title);
                subtitle.setText(itemModeTitle.getSubtitle());
                title.setText(itemModeTitle.getTitle());

                if(iconView != null)
                {
                    ViewGroup.LayoutParams lp = iconView.getLayoutParams();
                    // 30 dp in pixels, used as the icon's width, height and left margin.
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

                    lp.width=margin;
                    lp.height=margin;

                    if(lp instanceof  RelativeLayout.LayoutParams)
                    {
                        RelativeLayout.LayoutParams r_lp = (RelativeLayout.LayoutParams)lp;
                        r_lp.setMargins(margin, r_lp.topMargin, r_lp.rightMargin, r_lp.bottomMargin);
                    }
                    else if(lp instanceof  LinearLayout.LayoutParams)
                    {
                        LinearLayout.LayoutParams r_lp = (LinearLayout.LayoutParams)lp;
                        r_lp.setMargins(margin, r_lp.topMargin, r_lp.rightMargin, r_lp.bottomMargin);
                    }


                    iconView.setLayoutParams(lp);

                    // The dot is tinted by mode type. Custom modes use the number after "mode" in
                    // the id: "mode4" gives 4 and shedule_mode_3, 0 and 1 reuse the armed and
                    // disarmed colours, and any number above 6 gets shedule_mode_6.
                    GradientDrawable d = (GradientDrawable) iconView.getDrawable();
                    if(d != null) {
                        if ((location.getMode(mItem.getModeId())).getModeType() == BaseMode.ModeType.DISARMED)
                            d.setColor(getResources().getColor(R.color.mode_disarmed_color));
                        else if ((location.getMode(mItem.getModeId())).getModeType() == BaseMode.ModeType.ARMED)
                            d.setColor(getResources().getColor(R.color.shedule_armed));
                        else {
                            int mode_index = Integer.parseInt(mItem.getModeId().replace("mode", ""));
                            switch (mode_index) {
                                case 0:
                                    d.setColor(getResources().getColor(R.color.shedule_armed));
                                    break;
                                case 1:
                                    d.setColor(getResources().getColor(R.color.mode_disarmed_color));
                                    break;
                                case 2:
                                    d.setColor(getResources().getColor(R.color.shedule_mode_1));
                                    break;
                                case 3:
                                    d.setColor(getResources().getColor(R.color.shedule_mode_2));
                                    break;
                                case 4:
                                    d.setColor(getResources().getColor(R.color.shedule_mode_3));
                                    break;
                                case 5:
                                    d.setColor(getResources().getColor(R.color.shedule_mode_4));
                                    break;
                                case 6:
                                    d.setColor(getResources().getColor(R.color.shedule_mode_5));
                                    break;
                                default:
                                    d.setColor(getResources().getColor(R.color.shedule_mode_6));
                            }
                        }
                    }
                }
            }

            return v;
        }
    }
}
