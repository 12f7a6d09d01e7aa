/*
 * Splits text on & and cuts each piece at its first =, dropping pieces without one, so
 * a=1&b=x=y&junk becomes {a=1, b=x=y}.
 */
package com.torvilor.android.utils;

import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Map;

public class QRCodeParser {

    public Map<String, String> parse(String text) {
        return Stream.of(TextUtils.split(text, "&"))
                .filter(s -> s.contains("=")) //getting rid of improperly formatted items
                .collect(Collectors.toMap(k -> k.substring(0, k.indexOf("=")), v -> v.substring(v.indexOf("=") + 1, v.length())));
    }
}
