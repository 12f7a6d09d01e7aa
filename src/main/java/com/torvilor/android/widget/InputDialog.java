package com.torvilor.android.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItemRadio;
import com.torvilor.android.settings.IRadioClickedListener;
import com.torvilor.android.settings.Item;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents the input dialog that allows users to edit the content of the setting.
 */
public class InputDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, IRadioClickedListener {

    private static final String TAG = InputDialog.class.getSimpleName();

    /**
     * The input type of the dialog. One of the following:
     * list - the input is done from a list of choices.
     * text - a EditText is displayed.
     * email - a EditText is displayed and the input type of the field is set to an email address.
     * password - a EditText is displayed and the input type of the field is set to a password.
     */
    public enum INPUT_TYPE {list, text, email, password};

    private InputDialogCallback mCallback;

    // other member variables
    private String mKey;
    private String mDescription;
    private String mRegExpr;
    private String mValue; // the current value entered by the user in the dialog's EditText.
    private String mTitle;
    private INPUT_TYPE mInputType;
    private String[] mChoices;
    private boolean isCancelVisible = false;


    public void setCallback(InputDialogCallback callback) {
        mCallback = callback;
    }

    /**
     * Creates the instance of the dialog with given title, description, key text to be change and regular expression
     * description.
     *
     * @param title - title of the dialog.
     * @param description - the description of the key text that is being changed.
     * @param key - the key string that should be changed.
     * @param inputType - the type of the input, e.g. list, email, text, password.
     * @param value - the current key text value.
     * @param regExpr - regular expression describing the key text to be changed.
     * @param choices - the choices shown for the list input type.
     */
    public static InputDialog newInstance(@Nullable String title, @NonNull String description, @NonNull String key, @NonNull INPUT_TYPE inputType, String regExpr, String value, String... choices) {

        Bundle args = new Bundle(7);
        args.putString("com.torvilor.android.TITLE", title);
        args.putString("com.torvilor.android.DESCRIPTION", description);
        args.putString("com.torvilor.android.VALUE", value);
        args.putString("com.torvilor.android.REGULAR_EXPRESSION", regExpr);
        args.putString("com.torvilor.android.KEY", key);
        // The enum is stored by name so that onCreate can restore it with valueOf.
        args.putString("com.torvilor.android.INPUT_TYPE", inputType.name());
        // set choices for picking from list, if any.
        if (inputType == INPUT_TYPE.list) {
            if (choices != null && choices.length > 0) {
                args.putStringArray("com.torvilor.android.CHOICES", choices);
            }
        }
        InputDialog dialog = new InputDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Without a title, the title view is hidden and the description is drawn in black.
     */
    public static InputDialog newInstance(@NonNull String description, @NonNull String key, @NonNull INPUT_TYPE inputType, String regExpr, String value, String... choices) {

        Bundle args = new Bundle(6);
        args.putString("com.torvilor.android.DESCRIPTION", description);
        args.putString("com.torvilor.android.VALUE", value);
        args.putString("com.torvilor.android.REGULAR_EXPRESSION", regExpr);
        args.putString("com.torvilor.android.KEY", key);
        args.putString("com.torvilor.android.INPUT_TYPE", inputType.name());
        // set choices for picking from list, if any.
        if (inputType == INPUT_TYPE.list) {
            if (choices != null && choices.length > 0) {
                args.putStringArray("com.torvilor.android.CHOICES", choices);
            }
        }
        InputDialog dialog = new InputDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            mTitle = getArguments().getString("com.torvilor.android.TITLE");
            mDescription = getArguments().getString("com.torvilor.android.DESCRIPTION");
            mRegExpr = getArguments().getString("com.torvilor.android.REGULAR_EXPRESSION");
            mValue = getArguments().getString("com.torvilor.android.VALUE");
            mKey = getArguments().getString("com.torvilor.android.KEY");
            // valueOf throws if the stored name is not a constant. newInstance always stores
            // inputType.name().
            mInputType = INPUT_TYPE.valueOf(getArguments().getString("com.torvilor.android.INPUT_TYPE"));
            mChoices = getArguments().getStringArray("com.torvilor.android.CHOICES");

            if (mInputType == null || mKey == null || mDescription == null || (mInputType == INPUT_TYPE.list && mChoices == null)) {
                dismiss();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // No parent is passed; DialogFragment places the returned view into the dialog.
        View view = inflater.inflate(R.layout.input_dialog, null, false);
        final ArloButton button = (ArloButton)view.findViewById(R.id.input_dialog_button);
        button.setOnClickListener(this);

        final ArloButton cancelButton = (ArloButton)view.findViewById(R.id.input_dialog_button_cancel);
        cancelButton.setOnClickListener(this);
        // isCancelVisible is read only here, so setCancelVisible must be called before the view is
        // created.
        cancelButton.setVisibility(isCancelVisible ? View.VISIBLE : View.GONE);

        ArloTextView title = (ArloTextView)view.findViewById(R.id.input_dialog_title);
        if(mTitle == null)
        {
            title.setVisibility(View.GONE);
        }
        else
        {
            title.setText(mTitle);
            title.setTypeface(AppTypeface.BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        }

        ArloTextView description = (ArloTextView)view.findViewById(R.id.input_dialog_description);
        description.setText(mDescription);
        description.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        if(mTitle == null)
            description.setTextColor(ContextCompat.getColor(AppSingleton.getInstance().getApplicationContext(), R.color.arlo_black));

        final EditTextVerified etValue = (EditTextVerified)view.findViewById(R.id.input_dialog_edittext);
        AutoHeightListView listView = (AutoHeightListView)view.findViewById(R.id.input_dialog_listview);

        if (mInputType == INPUT_TYPE.list) { // setup list view

            listView.setVisibility(View.VISIBLE);
            // List mode has no confirm button; choosing an item returns the value and dismisses at
            // once.
            button.setVisibility(View.GONE);
            etValue.setVisibility(View.GONE);

            ArrayList<Item> items = new ArrayList<>();
            EntryItemRadio item;

            for (String choice: mChoices != null ? mChoices : new String[0]) {

                item = new EntryItemRadio(choice, null);
                // The current value is preselected by a case-insensitive match.
                item.setSelected(mValue != null && mValue.equalsIgnoreCase(choice));
                item.setClickable(true);
                items.add(item);
            }
            EntryAdapter adapter = new EntryAdapter(getActivity(), items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            adapter.setOnRadioClickedListener(this);
        }
        else { // setup EditText

            listView.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
            etValue.setVisibility(View.VISIBLE);

            if(mRegExpr != null){
                etValue.setRegExp(mRegExpr);
            }

            // The watcher is added before setText(mValue), so it also runs for the initial value
            // and sets the button state and mValue. A null value becomes empty text, so mValue
            // becomes "".
            etValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // whether the regular expression accepts an empty value
                    boolean acceptsEmpty = true;
                    if(etValue.getRegExp() != null) {
                        Pattern pattern = Pattern.compile(etValue.getRegExp());
                        Matcher matcher = pattern.matcher("");
                        acceptsEmpty = matcher.matches();
                    }
                    // OK is enabled only when the input is valid, and for blank text only if the
                    // pattern accepts "". For example, the pattern "\d+" rejects "", so blank
                    // input disables the button.
                    button.setEnabled(etValue.isInputValid() && (acceptsEmpty || !etValue.getText().toString().trim().isEmpty()));
                    mValue = s.toString();
                }
            });
            etValue.setText(mValue);

            // The text type keeps the input type from the layout.
            switch (mInputType) {
                case password:
                    etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case email:
                    etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    break;
            }
            // Places the cursor after the initial value.
            etValue.setSelection(etValue.getText().length());
            etValue.requestFocus();
        }
        return view;
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.input_dialog_button:

                if (mCallback != null) {
                    // mValue holds the last text seen by the watcher. The dialog dismisses whether
                    // or not a callback is set.
                    mCallback.onValueEntered(mKey, mValue);
                }
                dismiss();
                break;

            case R.id.input_dialog_button_cancel:
                dismiss();
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the title bar and show the keyboard for text input.

        try {

            // requestFeature throws once content has been added, so it is guarded here.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // mInputType is already set, because onCreate runs before onCreateDialog.
            if (mInputType != INPUT_TYPE.list) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }

        } catch(Exception e) {
            Log.e(TAG, "Exception when requesting FEATURE_NO_TITLE");
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // return the value from the clicked item.
        if (mCallback != null) {
            // The position matches mChoices, because the adapter items were built from mChoices in
            // the same order.
            mCallback.onValueEntered(mKey, mChoices[position]);
        }
        dismiss();
    }

    @Override
    public void onRadioClick(EntryItemRadio item) {

        // return the value from the clicked item.
        if (mCallback != null) {
            // The item title is the choice string it was built from.
            mCallback.onValueEntered(mKey, item.getTitle());
        }
        dismiss();
    }

    public void setCancelVisible(boolean cancelVisible) {
        isCancelVisible = cancelVisible;
    }
}
