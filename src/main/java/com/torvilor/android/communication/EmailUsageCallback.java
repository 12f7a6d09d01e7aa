/*
 * Callback for an e-mail usage check: success reports one of the three Status codes and failure
 * reports an error key. Status has source retention, so only compile-time checks enforce its
 * values.
 */
package com.torvilor.android.communication;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface EmailUsageCallback {
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FREE, USED_ARLO, USED_SSO})
    @interface Status {
    }

    int FREE = 1;
    int USED_SSO = 2;
    int USED_ARLO = 3;

    void onEmailUsageChecked(@Status int status);
    void onEmailUsageCheckFailed(String errorKey);
}
