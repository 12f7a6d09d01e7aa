/*
 * Shows the recipient list as removable labels, plus an email field with an add button, and
 * reports each add and remove to a listener that the presenter registers. The presenter fills the
 * list through setEmails, which mirrors it into the local emails list and redraws the labels. User
 * edits change that list and the labels directly, then notify the listener. createPresenter
 * chooses which presenter to build from the fragment arguments.
 */
package com.torvilor.android.modes.emails;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.annimon.stream.Stream;
import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.AutoLabelUISettings;
import com.dpizarro.autolabel.library.Label;
import com.torvilor.android.R;
import com.torvilor.android.modes.AlertSettingsArguments;
import com.torvilor.android.modes.ModeWizardArguments;
import com.torvilor.android.settings.base.presenter.SettingsPresenter;
import com.torvilor.android.settings.base.view.BaseSettingsViewFragment;
import com.torvilor.android.settings.motionaudio.SettingsMotionAudioArguments;
import com.torvilor.android.settings.motionaudio.emails.SettingsDeviceEmailsPresenter;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreenLayout;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.KeyboardUtils;
import com.torvilor.android.utils.SimpleTextWatcher;
import com.torvilor.android.widget.ArloTextView;

import java.util.ArrayList;
import java.util.List;

/**
 *  Fragment for displaying view for adding recipients in Modes wizard
 *
 */
public class ModeWizardEmailsFragment extends BaseSettingsViewFragment implements ModeWizardEmailsView {

    private AutoLabelUI mAutoLabel;
    private EditTextVerified mEditTextEmail;

    /**
     * Mirror of the labels on screen, kept in the same order, because label positions from the
     * remove callback are used as indexes into it.
     */
    private ArrayList<EmailItem> emails = new ArrayList<>();
    private OnEmailsChangedListener emailsListener;

    private ArloTextView mTextError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mAutoLabel = new AutoLabelUI(getActivity());
        ((ViewGroup) view.findViewById(R.id.mode_wizard_emails_autolabel_layout)).addView(mAutoLabel);

        AutoLabelUISettings autoLabelUISettings = new AutoLabelUISettings.Builder()
                .withTextColor(getResourceColor(android.R.color.black))
                .withBackgroundResource(R.drawable.background_round_corners_gray)
                .withLabelsSensitive(true).build();

        mAutoLabel.setSettings(autoLabelUISettings);

        mAutoLabel.setOnRemoveLabelListener((label, positionItemDeleted) -> {

            // A position of -1 means the widget gave no index, so the item is found by matching
            // its displayed text; if nothing matches, nothing is removed or reported.
            if (positionItemDeleted == -1) {
                EmailItem item = Stream.of(emails).filter(emailItem -> emailItem.getDisplayedName().equals((((Label) label).getText())))
                        .findFirst().orElse(null);

                if (item == null) {
                    return;
                }

                positionItemDeleted = emails.indexOf(item);
            }

            // The item is read and reported before it is removed from the list, since after
            // removal that index would point at the next item.
            if (emailsListener != null) {
                emailsListener.onEmailRemoved(positionItemDeleted, emails.get(positionItemDeleted));
            }
            emails.remove(positionItemDeleted);

        });

        mTextError = (ArloTextView) view.findViewById(R.id.mode_wizard_emails_error_text);

        mEditTextEmail = (EditTextVerified) view.findViewById(R.id.mode_wizard_emails_edittext);
        AppseeUtils.markViewAsSensitive(mEditTextEmail);
        mEditTextEmail.setRegExp(getResourceString(R.string.regexpr_email));
        mEditTextEmail.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                // The error text appears only for invalid input that is not empty, so clearing the
                // field hides it.
                if(!mEditTextEmail.isInputValid()&&s.length()>0) {
                    mTextError.setVisibility(View.VISIBLE);
                } else {
                    mTextError.setVisibility(View.GONE);
                }
            }
        });

        ImageView imgAdd = (ImageView) view.findViewById(R.id.mode_wizard_emails_add_image);
        imgAdd.setOnClickListener(v -> {

            // Invalid input is ignored: the field is not cleared and no label is added.
            if(!mEditTextEmail.isInputValid())
                return;

            EmailItem item = new EmailItem(mEditTextEmail.getText().toString().trim());

            // Duplicates are checked by displayed name, not key. For example, if the owner
            // placeholder is shown as the user's own email, typing that email counts as already
            // present, so nothing is added, but the field is still cleared.
            if (!Stream.of(emails).map(EmailItem::getDisplayedName).anyMatch(name -> name.equals(item.getDisplayedName()))) {
                mAutoLabel.addLabel(item.getDisplayedName());
                emails.add(item);

                if (emailsListener != null) {
                    emailsListener.onEmailAdded(item);
                }
            }

            mEditTextEmail.setText("");
            mTextError.setVisibility(View.GONE);
        });

        return view;
    }

    /**
     * Labels are drawn twice, once now and again in a runnable posted 200 ms later. Each pass
     * clears the widget first so labels are not doubled. Exceptions in the delayed pass are
     * printed, not thrown.
     */
    private void updateAutoLabel() {
        mAutoLabel.clear();

        Stream.of(emails).forEach(emailItem -> mAutoLabel.addLabel(emailItem.getDisplayedName(),true));

        mAutoLabel.postDelayed(() -> {
            try {
                mAutoLabel.clear();
                Stream.of(emails).forEach(emailItem -> mAutoLabel.addLabel(emailItem.getDisplayedName(),true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 200);
    }

    @Override
    public void setOnEmailsChangedListener(OnEmailsChangedListener emailsListener) {
        this.emailsListener = emailsListener;
    }

    @Override
    public void setEmails(List<EmailItem> emails) {
        // Clearing and then adding replaces the contents in place, so the list object that the
        // label callbacks read from stays the same instance.
        this.emails.clear();
        this.emails.addAll(emails);

        updateAutoLabel();
    }

    @Override
    public SetupScreen getSetupScreen() {
        return new SetupScreenLayout(R.layout.mode_wizard_emails);
    }

    @Override
    public void setupHeader(View rootView) {
        View barLayout = rootView.findViewById(R.id.mode_wizard_emails_bar);
        if (barLayout != null) {
            String cmdLeft = getBackString();
            String title = getResourceString(R.string.mode_wiz_tittle_recipients);
            String cmdRight = "";
            String [] cmds = new String [] {cmdLeft, title, cmdRight};
            // setup header
            bar.setup(barLayout, cmds,null , this);
        }
    }

    @Override
    public void onTextCmdClick(String cmdName) {

        if (getActivity() != null) {
            // The keyboard is hidden before the base class handles the command, but only while the
            // fragment is attached to an activity.
            KeyboardUtils.hideSoftKeyboard(getActivity());
        }
        super.onTextCmdClick(cmdName);
    }

    @Override
    public SettingsPresenter createPresenter(Bundle arguments) {

        ModeWizardArguments wizardArgs = new ModeWizardArguments();
        SettingsMotionAudioArguments deviceArgs = new SettingsMotionAudioArguments();
        AlertSettingsArguments alertSettingsArguments = new AlertSettingsArguments();

        // Arguments are tried in a fixed order: alert settings, then mode wizard, then device
        // settings. The first one that parses picks the presenter, and null is returned if none
        // match.
        if(alertSettingsArguments.parse(arguments)){
            return new AlertSettingsEmailsPresenter(alertSettingsArguments.getLocation(), alertSettingsArguments.getCamera());
        } else if (wizardArgs.parse(arguments)) {
            return new ModeWizardEmailsRulePresenter(wizardArgs);
        } else if (deviceArgs.parse(arguments)) {
            return SettingsDeviceEmailsPresenter.forDevice(deviceArgs.getDevice());
        }

       return null;
    }
}
