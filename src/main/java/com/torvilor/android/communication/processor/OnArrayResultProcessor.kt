/*
 * Names the result processor that receives a JSONArray on success.
 */
package com.torvilor.android.communication.processor

import org.json.JSONArray

interface OnArrayResultProcessor : OnResultProcessor<JSONArray> {
}
