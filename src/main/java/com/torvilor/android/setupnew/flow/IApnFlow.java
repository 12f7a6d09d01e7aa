/*
 * Declares how a setup flow stores and returns cellular APN settings, bundled in ApnData, a
 * read-only holder set only through its constructors.
 */
package com.torvilor.android.setupnew.flow;

import com.torvilor.android.devices.enums.AuthenticationType;

public interface IApnFlow {

    void setApnData(ApnData apnData);

    ApnData getApnData();

    class ApnData {
        private String apn;

        private AuthenticationType authenticationType;

        private String username;

        private String password;

        /**
         * Leaves username and password null, so getUsername and getPassword return null for data
         * built this way.
         */
        public ApnData(String apn, AuthenticationType authenticationType) {
            this.apn = apn;
            this.authenticationType = authenticationType;
        }

        /**
         * Sets all four fields, including the credentials.
         */
        public ApnData(String apn, AuthenticationType authenticationType, String username, String password) {
            this.apn = apn;
            this.authenticationType = authenticationType;
            this.username = username;
            this.password = password;
        }

        public String getApn() {
            return apn;
        }

        public AuthenticationType getAuthenticationType() {
            return authenticationType;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
