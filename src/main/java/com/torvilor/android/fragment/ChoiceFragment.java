/*
 * Shows a list of string options as radio buttons, preselects the current one, and on save hands
 * the picked text to a next setup fragment. onCreate reads the options, the current choice, an
 * optional title and the target fragment class from the arguments. onCreateView builds one button
 * per option. setupHeader wires cancel, title and save labels into the bar, whose taps come back
 * to onTextCmdClick. Cancel calls finish, and save opens the target class with a fresh Bundle that
 * holds only the chosen text.
 */
package com.torvilor.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;

public class ChoiceFragment extends SetupBaseFragment {

    String []choices;
    String choice_current;
    String title;

    Class<? extends SetupBaseFragment> klass;

    RadioGroup radioGroup;

    @Override
    public SetupScreen getSetupScreen(){
        return SetupScreens.screens[15];
    }

    @Override
    public void setupHeader(View v) {
        View view = v.findViewById(R.id.choose_fragment);
        if(view != null) {
            // The middle label falls back to the label_choose string when no title argument was
            // given.
            bar.setup(view, new String[]{getCancelString(), title != null ? title : getActivity().getResources().getString(R.string.label_choose), getSaveString()}, null, this);
        }
    }

    @Override
    public void onTextCmdClick(String text) {
        // Commands are matched by label text, so these strings must equal the ones passed to
        // bar.setup.
        if(text.equals(getCancelString())) {
            finish();
        } else if(text.equals(getSaveString())) {
            int id = radioGroup .getCheckedRadioButtonId();
            RadioButton radio = radioGroup.findViewById(id);
            // With nothing checked, getCheckedRadioButtonId yields -1, no view is found and save
            // does nothing.
            if (radio == null) {
                return;
            }
            choice_current = radio.getText().toString();
            Bundle args = new Bundle();
            // update last choice
            args.putSerializable("com.torvilor.android.CHOICES_CURRENT", choice_current);
            // use new arguments
            SettingsFragmentKlassBundle klassBundle = new SettingsFragmentKlassBundle(args, klass);
            activity.nextFragment(klassBundle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation, since getArguments() is dereferenced directly;
        // title may be absent and is null-checked in setupHeader.
        choices = (String[]) getArguments().getSerializable("com.torvilor.android.CHOICES");
        choice_current = (String) getArguments().getSerializable("com.torvilor.android.CHOICES_CURRENT");
        title = (String)getArguments().getSerializable("com.torvilor.android.CHOICES_TITLE");
        klass = (Class<? extends SetupBaseFragment>) getArguments().getSerializable("com.torvilor.android.SETUP_SCREEN");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        radioGroup = v.findViewById(R.id.choose_fragment_group);

        // Buttons are added in array order, so child index matches the choices index.
        for(String str : choices) {
            RadioButton rb = new RadioButton(getActivity()); // dynamically creating RadioButton and adding to RadioGroup.
            rb.setText(str);
            radioGroup.addView(rb);
        }

        // Matching is by exact text, so a current value not among the choices leaves every button
        // unchecked; e.g. choices {"Low","High"} with current "High" checks the second child.
        if (choice_current != null) {
            int count = radioGroup.getChildCount();
            for (int i=0;i<count;i++) {
                RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
                if (rb.getText().toString().equals(choice_current)){
                    rb.setChecked(true);
                    break;
                }
            }
        } else {
            // Without a current choice the first button is checked, so choices must hold at least
            // one entry here.
            RadioButton rb = (RadioButton) radioGroup.getChildAt(0);
            rb.setChecked(true);
        }

        return v;
    }


}
