/*
 * Wraps part of a string in a clickable span, matching the link text without regard to case, and
 * returns the string unlinked if the text is not found.
 */
package com.torvilor.android.utils;

import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.torvilor.android.logger.Log;

public class ClickableTextUtils {

    private static final String TAG = ClickableTextUtils.class.getSimpleName();

    public static SpannableString createLink(@NonNull String value, @NonNull String linkText,
                                             ClickableSpan clickableSpan) {
        SpannableString spannableString = new SpannableString(value);

        try {
            // The span runs from the first match to the end of the last, so "Read the Terms" with
            // "terms" spans 9 to 14; with no match indexOf gives -1, which makes setSpan throw.
            spannableString.setSpan(clickableSpan, value.toLowerCase().indexOf(linkText.toLowerCase()),
                    value.toLowerCase().lastIndexOf(linkText.toLowerCase()) + linkText.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, e.getMessage());
        }

        return spannableString;
    }

}
