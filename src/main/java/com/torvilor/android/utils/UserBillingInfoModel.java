/*
 * Flattens a billing JSON response into public fields: top-level autoRenew and vatNumber, the
 * nested "creditCard" number and expiry, and the nested "billing" name, address and contact data.
 * Parsing happens once in the constructor. A JSONException is printed and swallowed, so fields
 * read before the failing key keep their values and the rest stay at Java defaults (null, 0,
 * false). The no-argument constructor leaves every field at its default.
 */
package com.torvilor.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBillingInfoModel {

    public String creditCard_Number;
    public int creditCard_Month;

    public int creditCard_Year;
    public String firstName;
    public String lastName;
    public String companyName;
    public String address1;
    public String address2;
    public String suite;
    public String city;
    public String state;
    public String postalCode;
    public String countryCode;
    public String email;
    public String phone;
    public boolean bisAutorenew;
    public String vatNumber;

    public UserBillingInfoModel(JSONObject billingResponse) {

        try {
            // Both nested objects are fetched first, so a missing "creditCard" or "billing" stops
            // parsing before any field is set.
            JSONObject creditCard = billingResponse.getJSONObject("creditCard");
            JSONObject billing = billingResponse.getJSONObject("billing");

            bisAutorenew = billingResponse.getBoolean("autoRenew");
            vatNumber = billingResponse.getString("vatNumber");

            creditCard_Number = creditCard.getString("cardNumber");

            // Expiry values go through toString, so a JSON number or a string both work: "07"
            // gives 7 and "" leaves 0. A non-numeric value throws NumberFormatException, which
            // propagates out of the constructor.
            if (creditCard.get("expirationMonth").toString().length() > 0)
                creditCard_Month = Integer.parseInt(creditCard.get("expirationMonth").toString());
            if (creditCard.get("expirationYear").toString().length() > 0)
                creditCard_Year = Integer.parseInt(creditCard.get("expirationYear").toString());

            firstName = billing.getString("firstName");
            lastName = billing.getString("lastName");
            companyName = billing.getString("companyName");
            address1 = billing.getString("address1");
            address2 = billing.getString("address2");

            // address3 is optional and checked with has, so its absence leaves suite null without
            // aborting the later fields.
            if (billing.has("address3"))
                suite = billing.getString("address3");

            city = billing.getString("city");
            state = billing.getString("state");
            postalCode = billing.getString("postalCode");
            countryCode = billing.getString("countryCode");
            email = billing.getString("email");
            phone = billing.getString("phone");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public UserBillingInfoModel() {
    }
}
