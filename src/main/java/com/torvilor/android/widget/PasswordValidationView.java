/*
 * Shows a checklist of four password rules, each an icon whose enabled state reflects whether the
 * last string given to update() satisfies that rule. setup() inflates the checklist into this
 * layout and finds its views, and all three constructors run it. Callers then push each candidate
 * password through update(). The length rule is fixed in code, while the other three come from
 * pattern strings held in resources.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppTypeface;

import java.util.regex.Pattern;

public class PasswordValidationView extends RelativeLayout {

    private ArloTextView mPasswordValidationSubtitle;
    private ImageView mPasswordValidationLengthImage;
    private ImageView mPasswordValidationNumberImage;
    private ImageView mPasswordValidationCaseImage;
    private ImageView mPasswordValidationCharactersImage;

    public PasswordValidationView(Context context) {
        super(context);
        setup();
    }

    public PasswordValidationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PasswordValidationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Inflates with attachToRoot true, so the checklist views become children of this
     * RelativeLayout and findViewById can locate them.
     */
    private void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.password_validation_layout, this, true);
        mPasswordValidationSubtitle = (ArloTextView) findViewById(R.id.setup_3_password_validation_subtitle);
        mPasswordValidationSubtitle.setTypeface(AppTypeface.BOLD);
        mPasswordValidationLengthImage = (ImageView) findViewById(R.id.setup_3_password_validation_length_icon);
        mPasswordValidationNumberImage = (ImageView) findViewById(R.id.setup_3_password_validation_number_icon);
        mPasswordValidationCaseImage = (ImageView) findViewById(R.id.setup_3_password_validation_case_icon);
        mPasswordValidationCharactersImage = (ImageView) findViewById(R.id.setup_3_password_validation_characters_icon);

    }

    public void update(String p) {
        // The range is inclusive at both ends: 6 and 128 characters pass, 5 and 129 fail. An empty
        // string fails.
        boolean isLength = p.length()>=6 && p.length()<=128;

        // The patterns are compiled again from resources on every call, so changes in the resource
        // strings take effect without other edits.
        Pattern pn = Pattern.compile(getContext().getString(R.string.regexpr_password_validation_number));
        Pattern pc = Pattern.compile(getContext().getString(R.string.regexpr_password_validation_cases));
        Pattern pch = Pattern.compile(getContext().getString(R.string.regexpr_password_validation_characters));

        mPasswordValidationLengthImage.setEnabled(isLength);
        // matches() requires the whole string to fit a pattern, not just a part of it.
        mPasswordValidationNumberImage.setEnabled(pn.matcher(p).matches());
        mPasswordValidationCaseImage.setEnabled(pc.matcher(p).matches());
        mPasswordValidationCharactersImage.setEnabled(pch.matcher(p).matches());
    }
}
