/*
 * Logs in again with credentials stored in CredentialStorage and reports the result to the
 * callback as a Boolean. If the username or password is missing, it reports false without a login
 * call. Otherwise the login's success flag is passed through, and the code and message are
 * ignored.
 */
package com.torvilor.android.arlosmart.widget.client

import com.torvilor.android.account.CredentialStorage
import com.torvilor.android.communication.HttpApi
import com.torvilor.android.communication.IAsyncResponseProcessor
import com.torvilor.android.utils.AppSingleton

class CredentialAuthenticator {

    companion object {
        /**
         * AutomationClient treats this HTTP status as the signal to run authenticate and retry.
         */
        const val NOT_AUTHORIZED = 401
    }

    fun authenticate(callback: (Boolean) -> Unit) {
        CredentialStorage.getInstance().get(AppSingleton.getInstance().applicationContext, object : CredentialStorage.CredentialsCallback {
            override fun onCredentialsFound(username: String?, password: String?) {
                if (username != null && password != null) {
                    HttpApi.getInstance().login(username, password, object : IAsyncResponseProcessor {
                        override fun onHttpFinished(success: Boolean, code: Int, message: String?) {
                            // Only the success flag reaches the caller.
                            callback.invoke(success)
                        }
                    })
                } else {
                    callback.invoke(false)
                }
            }
        })
    }

}
