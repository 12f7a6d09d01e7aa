/*
 * Edits the email recipients of a rule's alerts as a row of labels. onCreate picks the rule: in
 * alert-settings mode it uses a temporary copy of the camera's overridden rule; otherwise it uses
 * the location's creating rule in the mode wizard or the shared temporary rule, and it finishes
 * the screen if none is found. Labels are built from the rule's temp emails. The "__OWNER_EMAIL__"
 * placeholder is shown as the user's email or, for a user who does not own the camera, as the
 * owner's first name. populateEmails maps labels back to that placeholder and writes the set to
 * the rule whenever a label is added or removed. Only alert-settings mode offers Save, which sends
 * the overridden rule to the server.
 */
package com.torvilor.android.modes;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.appsee.Appsee;
import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.AutoLabelUISettings;
import com.dpizarro.autolabel.library.Label;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.RuleOverridden;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.USER_ROLE;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModeWizardEmailsFragment extends ModeWizardBaseFragment {
   private AutoLabelUI mAutoLabel;
   private EditTextVerified mEditTextEmail;
   private ArloTextView mTextError;
   private BaseMode mode;
   private BaseRule rule;
   /**
    * Chooses between the location's creating rule and the shared temporary rule when not in alert
    * settings.
    */
   private boolean isModeWizard = false;
   /**
    * When true, the rule is the camera's overridden rule, the owner placeholder depends on the
    * user's role, and the header shows Save.
    */
   private boolean isAlertSettings = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppSingleton.getInstance().sendViewGA("Rule_EmailAlerts");
      if (getArguments() != null) {
         isAlertSettings = getArguments().getBoolean("com.torvilor.android.ALERT_SETTINGS", false);
         if (isAlertSettings){
            isModeWizard = false;
            // The camera is looked up by the location's gateway device id, and a temporary copy of
            // its overridden rule is what this screen edits.
            CameraInfo camera = DeviceUtils.getInstance().getCamera(location.getLocationGatewayDeviceId());
            rule = camera.getPropertiesData().getOverriddenRule().createTempCopy();
         }else {
            isModeWizard = getArguments().getBoolean("com.torvilor.android.MODE_WIZARD", false);
            try {
               if (isModeWizard) {
                  rule = location.getCreatingRule();
               } else
                  rule = AppSingleton.getInstance().getTempRule();
            } catch (Exception e) {
               e.printStackTrace();
               delayedFinish();
            }
         }
      }

      // Also reached when no arguments were passed, because rule is then never assigned.
      if (rule == null) {
         Log.e(TAG_LOG, "Rule is not defined for email edit");
         delayedFinish();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

      View v = super.onCreateView(inflater, container, savedInstanceState);
      if (rule == null) {
         return v;
      }

      mAutoLabel = new AutoLabelUI(getActivity());
      ((ViewGroup) v.findViewById(R.id.mode_wizard_emails_autolabel_layout)).addView(mAutoLabel);
      // Labels are case sensitive, so addresses differing only in case show as separate labels.
      AutoLabelUISettings autoLabelUISettings = new AutoLabelUISettings.Builder()
       .withTextColor(getResourceColor(android.R.color.black))
       .withBackgroundResource(R.drawable.background_round_corners_gray)
       .withLabelsSensitive(true)
       .build();
      mAutoLabel.setSettings(autoLabelUISettings);
      // Removing a label rewrites the rule's email set from the labels that remain.
      mAutoLabel.setOnRemoveLabelListener(new AutoLabelUI.OnRemoveLabelListener() {
         @Override
         public void onRemoveLabel(View view, int position) {
            populateEmails();
         }
      });


      // update list of emails
      Set<String> setEmails = rule.getTempEmails();
      for (String email : setEmails) {
         // The current user's own address cannot be removed. The placeholder is also fixed: in
         // alert settings a user who is not OWNER sees it as the owner's first name.
         boolean removable = !email.equals(VuezoneModel.getUserEmail());
         if (email.equalsIgnoreCase("__OWNER_EMAIL__")) {
            if ( isAlertSettings ) {
               CameraInfo camera = (CameraInfo) rule.getTriggerDevice();
               if ( camera.getUserRole() == USER_ROLE.OWNER )
                  email = VuezoneModel.getUserEmail();
               else
                  email = camera.getOwnerPerson().getFirstName();
            }else {
               email = VuezoneModel.getUserEmail();
            }
            removable = false;
         }
         mAutoLabel.addLabel(email, removable);
      }

      // re-add the same labels after a short delay
      mAutoLabel.postDelayed(new Runnable() {
         @Override
         public void run() {
            try {
               // Clearing first keeps this second pass from duplicating the labels added above;
               // any exception is printed and leaves whatever labels were added.
               mAutoLabel.clear();
               Set<String> setEmails = rule.getTempEmails();
               for (String email : setEmails) {
                  boolean removable = !email.equals(VuezoneModel.getUserEmail());
                  if (email.equalsIgnoreCase("__OWNER_EMAIL__")) {
                     if ( isAlertSettings ) {
                        CameraInfo camera = (CameraInfo) rule.getTriggerDevice();
                        if ( camera.getUserRole() == USER_ROLE.OWNER )
                           email = VuezoneModel.getUserEmail();
                        else
                           email = camera.getOwnerPerson().getFirstName();
                     }else {
                        email = VuezoneModel.getUserEmail();
                     }
                     removable = false;
                  }
                  mAutoLabel.addLabel(email,removable);
               }
            }catch (Exception e ) {
               e.printStackTrace();
            }
         }
      }, 200);
      mTextError = (ArloTextView) v.findViewById(R.id.mode_wizard_emails_error_text);
      mEditTextEmail = (EditTextVerified) v.findViewById(R.id.mode_wizard_emails_edittext);
      Appsee.markViewAsSensitive(mEditTextEmail);
      // Input is checked against the email pattern resource, and the error text shows only for
      // non-empty invalid input.
      mEditTextEmail.setRegExp(getResourceString(R.string.regexpr_email));
      mEditTextEmail.addTextChangedListener(new TextWatcher() {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void afterTextChanged(Editable s) {
            if (!mEditTextEmail.isInputValid() && s.length() > 0) {
               mTextError.setVisibility(View.VISIBLE);
            } else {
               mTextError.setVisibility(View.GONE);
            }
         }
      });
      ImageView imageAdd = (ImageView) v.findViewById(R.id.mode_wizard_emails_add_image);
      imageAdd.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (mEditTextEmail.isInputValid()) {
               String newEmail = mEditTextEmail.getText().toString().trim();
               if (!isEmailAlreadyContains(newEmail)) {
                  mAutoLabel.addLabel(newEmail);
                  populateEmails();
               }
               mEditTextEmail.setText("");
               mTextError.setVisibility(View.GONE);
            }
         }
      });

      return v;
   }

   @Override
   public SetupScreen getSetupScreen() {
      return new SetupScreen(null,null,null,null,R.layout.mode_wizard_emails,null,new SetupField[0]);
   }

   @Override
   public void onTextCmdClick(String text) {
      // The keyboard is hidden before either command is handled.
      hideSoftKeyboard(getActivity());
      if (getBackString().equals(text)) {
         getActivity().onBackPressed();
      }else if ( text.equals(getSaveString()) ) {
         sendUpdatedOverriddenRule();
      }
   }

   private void sendUpdatedOverriddenRule() {
      // Only an overridden rule is sent, so Save does nothing for other rules. A wait dialog
      // covers the request; success finishes the screen and failure reports the server's error
      // message.
      if ( rule instanceof RuleOverridden ) {
         AppSingleton.getInstance().startWaitDialog(getActivity());
         HttpApi.getInstance().setCameraOverriddenAlertSettings((CameraInfo) rule.getTriggerDevice(), (RuleOverridden)rule, new IAsyncResponseProcessor() {
            @Override
            public void onHttpFinished(boolean success, int id, String errMessage) {
               AppSingleton.getInstance().stopWaitDialog();
               if ( success )
                  delayedFinish();
               else
                  VuezoneModel.reportUIError("", errMessage);
            }
         });
      }
   }

   /**
    * Maps each label text back to what the rule stores. In alert settings the OWNER user's own
    * email, or an ADMIN's view of the owner's first name, becomes the placeholder; elsewhere the
    * user's email does. The LinkedHashSet drops repeated values, and if an error is thrown before
    * the final call the rule's emails are left as they were.
    */
   private void populateEmails() {
      AppSingleton.getInstance().sendEventGA("Rule_EmailAlerts", "Save", mode != null ? mode.getModeId() : null);
      try {
         Set<String> setEmails = new LinkedHashSet<>();
         for (Label label : mAutoLabel.getLabels()) {
            String email = label.getText();
            if ( isAlertSettings ) {
               CameraInfo camera = (CameraInfo) rule.getTriggerDevice();
               if ( (camera.getUserRole() == USER_ROLE.OWNER && email.equalsIgnoreCase(VuezoneModel.getUserEmail()))
                || (camera.getUserRole() == USER_ROLE.ADMIN && email.equalsIgnoreCase(camera.getOwnerPerson().getFirstName())))
                  email = "__OWNER_EMAIL__";
            }else {
               if (email.equalsIgnoreCase(VuezoneModel.getUserEmail()))
                  email = "__OWNER_EMAIL__";
               }

            setEmails.add(email);
         }

         rule.setTempEmails(new HashSet<>(setEmails));
      }catch (Throwable th) {
         if ( th.getLocalizedMessage() != null )
            Log.e(TAG_LOG, th.getLocalizedMessage());
         else
            Log.e(TAG_LOG, "populateEmails() unknown error!");
      }
   }

   /**
    * Compares exact label text, so a different letter case is not treated as already present.
    */
   private boolean isEmailAlreadyContains(String email) {
      Set<String> setEmails = new LinkedHashSet<>();
      for (Label label : mAutoLabel.getLabels()) {
         setEmails.add(label.getText());
      }
      return setEmails.contains(email);
   }

   @Override
   public void setupHeader(View v) {
      View view = v.findViewById(R.id.mode_wizard_emails_bar);
      if ( view != null ) {
         // The third header command is Save only in alert-settings mode, where onTextCmdClick
         // sends the rule.
         String[] text = new String[]{getBackString(), getResourceString(R.string.mode_wiz_tittle_recipients),isAlertSettings?getSaveString():null};
         bar.setup(view,text,null,this);
      }
   }
}
