package com.torvilor.android.utils;

import org.json.JSONObject;

/**
 * The security dealer a service plan was sold through, as the plan's "dealer" object gives it.
 */
public class DealerModel {

    private JSONObject dealer;

    public DealerModel(JSONObject dealer) {
        this.dealer = dealer;
    }
}
