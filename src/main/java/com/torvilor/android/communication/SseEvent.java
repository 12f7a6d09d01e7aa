/*
 * Collects the lines of one server-sent event, one `parse` call per line, until two empty lines
 * have been fed. An `event:` line sets the event name. A `data:` line is turned into a JSON array.
 * Both `isComplete` and `toString` read the state that parsing builds up, and a finished instance
 * rejects further lines.
 */
package com.torvilor.android.communication;

import com.torvilor.android.utils.NetgearException;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SseEvent {
    public static final String RABBIT_MQ = "rabbitmq";
    private String event;
    private JSONObject data;
    private JSONArray dataArray;
    // Number of empty lines seen so far. The event counts as complete once this reaches 2.
    private int count = 0;

    public String getEvent() {
        return event;
    }

    public JSONObject getData() {
        return data;
    }

    public JSONArray getDataArray() {
        return dataArray;
    }

    // Returns true only on the empty line that completes the event. Every other accepted line
    // returns false, so the caller keeps feeding lines until it sees true.
    public boolean parse(String line) throws NetgearException {
        if (isComplete())
            throw new NetgearException("Event already complete");

        if (line.isEmpty()) {
            count++;
            return isComplete();
        }
        // Splits at the first colon only, so "data: {"a":"b:c"}" gives type "data" and value
        // {"a":"b:c"}. Field names other than event and data, such as "id", are accepted and
        // ignored.
        int pos = line.indexOf((int) ':');
        if (pos < 0) {
            throw new NetgearException("Wrong sse message:" + line);
        }
        String type = line.substring(0, pos).trim();
        String value = line.substring(pos + 1).trim();
        if (type.equals("event")) {
            event = value;
        } else if (type.equals("data")) {
            try {
                // A bracketed array is stored as is and leaves `data` untouched. An object is also
                // wrapped as the single element of `dataArray`, so callers can always iterate the
                // array.
                if (value.startsWith("[")) {
                    dataArray = new JSONArray(value);
                } else if (value.startsWith("{")) {
                    dataArray = new JSONArray();
                    data = new JSONObject(value);
                    dataArray.put(data);
                } else {
                    //Not a json object: store the raw value under the rabbitmq key
                    dataArray = new JSONArray();
                    data = new JSONObject();
                    data.put(RABBIT_MQ, value);
                    dataArray.put(data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                throw new NetgearException("Wrong JSON entry:" + value);
            }
        }

        return false;
    }

    // True after two empty lines, for example "event: x", "data: {}", "", "".
    public boolean isComplete() {
        return count >= 2;
    }

    @Override
    public String toString() {
        try {
            // Prints the event name and then the array indented by 2 spaces, or nothing after the
            // name when no data line was parsed.
            return "event:" + event + "\r\n" + (dataArray != null ? dataArray.toString(2) : "");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "Wrong SSE";
    }
}
