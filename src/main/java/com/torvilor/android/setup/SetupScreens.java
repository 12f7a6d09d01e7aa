/*
 * Holds the static table of screen descriptors for the setup and settings flows, plus one int
 * constant per screen. Each constant equals the position of its SetupScreen entry in screens, so a
 * constant can be used as an index into the array, and the two lists have to stay in the same
 * order. The entries only bundle resource ids, optional classes, an optional Gravity value and
 * SetupField arrays. How these are read is up to SetupScreen and its callers.
 */
package com.torvilor.android.setup;

import android.view.Gravity;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.settings.SettingsFragmentsActivity;
import com.torvilor.android.settings.SettingsModesSettingFragment;
import com.torvilor.android.setup.sso.SetupNetgearAccountGetStarted;

/**
 * Acts only as a holder of shared static data. It has no instance members, and the screens array
 * is built once when the class is initialized.
 */
public class SetupScreens {
    /**
     * Values 0 to 3 cover the account, service, payment and system setup entries. These four, with
     * the sync instructions entry at 10, are the only entries given a button id and at least one
     * class.
     */
    public static final int SCREEN_ACCOUNT_SETUP = 0;
    public static final int SCREEN_SERVICE_SETUP = 1;
    /**
     * Its entry is one of two that pass Gravity.TOP, and it carries thirteen SetupFields. The
     * first field has nulls in its first two slots and fills only the last two. The card number
     * and security code are two of just three fields in the table that pass a string resource in
     * the second slot.
     */
    public static final int SCREEN_PAYMENT_OPTIONS = 2;
    /**
     * Its entry pairs each of its two fields, the VGN input and the time zone input, with a help
     * view id and an info string.
     */
    public static final int SCREEN_SYSTEM_SETUP = 3;
    /**
     * Its entry has no classes, button or Gravity, and a single field for the camera name view.
     */
    public static final int SCREEN_CAMERA_SETUP = 4;
    public static final int SCREEN_MODES_SETUP = 5;
    public static final int SCREEN_MODES_SETTINGS = 6;
    /**
     * Its entry is the only one without a layout id. Its one SetupField has all four slots null,
     * and its third slot names SettingsModesSettingFragment, as SCREEN_MODES_RULE_MANAGE's entry
     * also does.
     */
    public static final int RULE_EDITOR = 7;
    public static final int SCREEN_FRIENDS_SETTINGS = 8;
    public static final int SCREEN_FRIENDS_SETTINGS_EDIT = 9;
    /**
     * Its entry is the only one that names MainScreenActivity in the first slot, and it leaves the
     * third slot null. Across the setup entries, a class in one entry's first slot reappears in
     * another's third slot; for example, Setup4Service is first in account setup and third in
     * payment options.
     */
    public static final int SCREEN_SYNC_INSTRUCTIONS = 10;
    public static final int SCREEN_MODES_RULE_MANAGE = 11;
    public static final int SCREEN_SETTINGS = 12;
    public static final int SCREEN_SETTINGS_PERSONAL = 13;
    public static final int SCREEN_SETTINGS_SUBSCRIPTION = 14;
    /**
     * Entries 15 through 20 have no title string and an empty field array, only a layout id.
     */
    public static final int RULE_CHOOSE_FRAGMENT = 15;
    public static final int SCREEN_PURCHASE_CLOUD_STORAGE = 16;
    public static final int SCREEN_SUBSCRIPTION_PAYMENT = 17;
    public static final int SCREEN_CAMERA_ORDER = 18;
    public static final int SCREEN_SETTINGS_SCHEDULE = 19;
    public static final int SCREEN_SETTINGS_SCHEDULE_MODE = 20;
    public static final int SCREEN_RULES_LIST = 21;
    public static final int SCREEN_RULES_EDITOR = 22;
    public static final int SCREEN_RULES_CAMERA_CHOICE = 23;
    public static final int SCREEN_RULES_MODE_SELECT = 24;
    public static final int SCREEN_RULE_EMAILS_MANAGE = 25;
    public static final int SCREEN_PREFERENCES = 26;
    /**
     * Its entry holds the third and last field in the table that passes a string resource in the
     * second slot, on the reset email view.
     */
    public static final int SCREEN_RESET_PASSWORD = 27;
    /**
     * This entry and those at 39, 40 and 41 each hold one field on the same view id,
     * R.id.settings_bs_name, so all four layouts name that field by one shared id.
     */
    public static final int SCREEN_BS_SETUP = 28;
    /**
     * Both fields put the same help view id in their first and third slots. They reuse the VGN and
     * time zone info strings from SCREEN_SYSTEM_SETUP's entry.
     */
    public static final int SCREEN_ADD_BS = 29;
    public static final int RECYCLE_BIN =30;
    public static final int SCREEN_ABOUT = 31;
    public static final int SCREEN_POSITION_MODE = 32;
    public static final int SCREEN_MOTION_DETECTION_TEST = 33;
    /**
     * Entries 34 to 37 set only a layout id, with no title and empty field arrays.
     */
    public static final int SCREEN_CAMERA_MANAGE = 34;
    public static final int SCREEN_RULE_MOTION_DETECTION = 35;
    public static final int SCREEN_RULE_SOUND_DETECTION = 36;
    public static final int SCREEN_RULE_RECORD_VIDEO = 37;
    public static final int SCREEN_TOUCH_ID = 38;
    public static final int SCREEN_GEN4_BS_SETTINGS = 39;
    public static final int SCREEN_GEN4_BS_NAME_SETTING = 40;
    public static final int SCREEN_LTE_BS_NAME_SETTING = 41;
    public static final int SCREEN_LTE_APN_EDIT_SETTING = 42;
    /**
     * This is the highest value, and screens holds 44 entries. A new screen needs an entry
     * appended at index 44 and a constant of that value; inserting an entry earlier would make
     * every later constant name the wrong entry.
     */
    public static final int SCREEN_DEVICE_NAME_SETTING = 43;

    /**
     * The entries are listed in constant order, one per constant. Arguments are positional: a
     * class, a button id, a class, a title string id, a layout id, a Gravity value and a
     * SetupField array, and many slots take null. Account setup and service selection pass null
     * for the last two slots, while every other entry passes a SetupField array, even an empty
     * one. The fields slot can therefore be null or empty.
     */
    public static SetupScreen[] screens = {
            new SetupScreen(Setup4Service.class, R.id.setup_netgear_account_btn_next, Setup2SystemSetup.class, R.string.system_setup_title_account_registration,R.layout.setup_netgear_account_registration,null,null),
            new SetupScreen(null, R.id.setup_4_btn_continue,SetupNetgearAccountGetStarted.class, R.string.service_selection_label_title, R.layout.setup_4_service, null,null),
            new SetupScreen(Setup6SyncInstructions.class, R.id.setup_5_btn_continue,Setup4Service.class,R.string.subscription_label_payment_method_title, R.layout.setup_5_payment_method, Gravity.TOP,
                    new SetupField[]{
                            new SetupField(null,null,R.id.setup_5_automatic_renew_help,R.string.payment_method_label_automatically_billed),
                            new SetupField(R.id.setup_5_card_number, R.string.regexpr_creditcardus, null, null),
                            new SetupField(R.id.setup_5_security_code,R.string.regexpr_cvv, null, null),
                            new SetupField(R.id.setup_5_first_name, null, null, null),
                            new SetupField(R.id.setup_5_last_name, null, null, null),
                            new SetupField(R.id.setup_5_company_name, null, null, null),
                            new SetupField(R.id.setup_5_street_address_1, null, null, null),
                            new SetupField(R.id.setup_5_street_address_2, null, null, null),
                            new SetupField(R.id.setup_5_apt, null, null, null),
                            new SetupField(R.id.setup_5_town, null, null, null),
                            new SetupField(R.id.setup_5_state, null, null, null),
                            new SetupField(R.id.setup_5_zip, null, null, null),
                            new SetupField(R.id.setup_5_country, null, null, null)
                    }
            ),
            new SetupScreen(SetupNetgearAccountGetStarted.class, R.id.setup_2_btn_continue, Setup1GettingStarted.class, R.string.system_setup_title_claim_your_camera, R.layout.setup_2_system_setup,Gravity.TOP,
                    new SetupField[]{
                            new SetupField(R.id.setup_2_basestation_vgn,null,R.id.setup_2_help_vgn,R.string.info_registration_base_station_vgn),
                            new SetupField(R.id.setup_2_timezone,null,R.id.setup_2_help_timezone,R.string.info_registration_base_station_time_zone)
                    }
            ),
            new SetupScreen(null,null,null,R.string.camera_settings_label_title,R.layout.settings_camera,null,new SetupField[]{new SetupField(R.id.settings_camera_name, null, null, null)}),
            new SetupScreen(null,null, SettingsFragmentsActivity.class, R.string.base_station_modes_label_title ,R.layout.settings_modes,null,new SetupField[]{}),
            new SetupScreen(null,null, SettingsFragmentsActivity.class, R.string.add_mode_label_title_new,R.layout.settings_modes_settings,null,new SetupField[]{}),
            new SetupScreen(null,null, SettingsModesSettingFragment.class, R.string.rule_label_title,null,null,new SetupField[]{new SetupField(null, null, null, null)}),
            new SetupScreen(null,null,SettingsFragmentsActivity.class, R.string.account_settings_label_friends,R.layout.settings_friends,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.title_edit,R.layout.settings_friend_edit,null,new SetupField[]{}),
            new SetupScreen(MainScreenActivity.class, R.id.setup_6_btn_continue,null,R.string.sync_cameras_label_title,R.layout.setup_6_sync_instructions,null,new SetupField[]{}),
            new SetupScreen(null,null, SettingsModesSettingFragment.class, R.string.settings_label_title,R.layout.settings_modes_rule_manage,null,new SetupField[]{new SetupField(R.id.settings_modes_name, null, null, null)}),
            new SetupScreen(null,null,SettingsFragmentsActivity.class, R.string.navigation_label_settings,R.layout.settings,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.account_settings_label_personal,R.layout.settings_personal,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.account_settings_label_subscription,R.layout.settings_subscription,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.choose_fragment,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.settings_subscription_cloud_storage,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.settings_subscription_payment,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.settings_camera_order,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.settings_schedule,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.settings_schedule_mode,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.base_station_settings_label_rules,R.layout.settings_rules_list,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.rule_label_title,R.layout.settings_rules_editor,null,new SetupField[]{new SetupField(R.id.settings_rule_editor_rule_name, null, null, null)}),
            new SetupScreen(null,null,null, R.string.rule_trigger_label_title,R.layout.settings_rules_choice_cameras,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.rule_trigger_label_title,R.layout.settings_rules_mode_list,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.rule_label_send_email_list_title,R.layout.settings_rules_emails_list,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.settings_prefernces,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.password_help_label_reset_password,R.layout.setup_password_reset,null,new SetupField[]{new SetupField(R.id.setup_password_reset_email,R.string.regexpr_email, null, null)}),
            new SetupScreen(null,null,null, R.string.base_station_settings_label_title,R.layout.settings_bs,null,new SetupField[]{new SetupField(R.id.settings_bs_name, null, null, null)}),
            new SetupScreen(null,null,null, null,R.layout.settings_subscription_addbs,null,new SetupField[]{new SetupField(R.id.help_vgn_settings_subscription_addbs,null,R.id.help_vgn_settings_subscription_addbs,R.string.info_registration_base_station_vgn),
                                                                                                                                                          new SetupField(R.id.help_timezone_settings_subscription_addbs,null,R.id.help_timezone_settings_subscription_addbs,R.string.info_registration_base_station_time_zone)}),
            new SetupScreen(null,null,null, null,R.layout.recording_recycled_view,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.system_settings_label_about,R.layout.settings_about,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.camera_settings_label_position_mode,R.layout.settings_position_mode,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.camera_settings_label_position_mode,R.layout.settings_motion_detection_test,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.manage_cameras_layout,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.rule_motion_detection_settings,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.rule_sound_detection_settings,null,new SetupField[]{}),
            new SetupScreen(null,null,null, null,R.layout.rule_record_video_settings,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.system_settings_touch_id_label_profile,R.layout.settings_touch_id,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.base_station_settings_label_settings,R.layout.settings_gen4_bs,null,new SetupField[]{new SetupField(R.id.settings_bs_name, null, null, null)}),
            new SetupScreen(null,null,null, R.string.base_station_settings_label_title,R.layout.settings_gen4_bs_name,null,new SetupField[]{new SetupField(R.id.settings_bs_name, null, null, null)}),
            new SetupScreen(null,null,null, R.string.base_station_settings_label_title,R.layout.settings_lte_bs_name,null,new SetupField[]{new SetupField(R.id.settings_bs_name, null, null, null)}),
            new SetupScreen(null,null,null, R.string.system_settings_lte_camera_apn_settings_label_edit_apn,R.layout.settings_lte_apn_edit,null,new SetupField[]{}),
            new SetupScreen(null,null,null, R.string.camera_settings_label_title,R.layout.settings_device_name,null,new SetupField[]{new SetupField(R.id.settings_device_name, null, null, null)}),
    };
}
