/*
 * Names the result processor that receives a JSONObject on success.
 */
package com.torvilor.android.communication.processor

import org.json.JSONObject

interface OnObjectResultProcessor : OnResultProcessor<JSONObject> {
}
