/*
 * Accepts a location only when it is non-null, has every required field set, and has the country
 * US in any letter case.
 */
package com.torvilor.android.e911.setup;

import com.torvilor.android.e911.EmergencyLocation;

public class SetupEmergencyLocationValidator {
    private static final String COUNTRY_US = "US";

    public boolean validate(EmergencyLocation location) {
        // The null checks run first, so getCountry is non-null before toUpperCase; "us" and "Us"
        // both pass.
        return (location != null) &&
                location.getName() != null &&
                location.getAddress1() != null &&
                location.getPostalCode() != null &&
                location.getState() != null &&
                location.getCity() != null &&
                location.getCountry() != null &&
                (location.getCountry().toUpperCase().equals(COUNTRY_US));
    }
}
