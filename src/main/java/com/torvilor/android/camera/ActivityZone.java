/*
 * Holds one camera activity zone: an outline of four or eight points plus an id, name, color and
 * inclusion/exclusion type, and converts it to and from JSON through the ISErverRequestResponse
 * methods. parseJsonResponseObject fills fields from a server object, and getJSONObject writes
 * them back under the same keys, so a parsed zone can be sent out again. Points keep a fixed
 * corner order, and the corner getters pick their index from it. The name, id, color and type
 * setters fire every registered change listener, while parsing and setZone change fields without
 * notifying.
 */
package com.torvilor.android.camera;

import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torvilor.android.communication.ISErverRequestResponse;
import com.torvilor.android.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityZone implements ISErverRequestResponse, Comparable<ActivityZone>, Cloneable {

    public static final String TAG = ActivityZone.class.getName();
    /**
     * Four preset color integers, filled in once by the static initializer below.
     */
    public static final Integer[] COLORS = new Integer[4];

    static {
        COLORS[0] = -1;
        COLORS[1] = 45136;
        COLORS[2] = 28864;
        COLORS[3] = 12566463;
    }

    public enum ActivityZoneType {inclusion, exclusion}
    /**
     * Defaults to inclusion, so a zone that is constructed, or parsed without a valid zonetype
     * key, stays an inclusion zone.
     */
    private ActivityZoneType zonetype = ActivityZoneType.inclusion;

    private String id;
    private String name;
    /**
     * Raw color integer as received or set; getColor turns it into an opaque Android color, and
     * getColorIntValue returns it unchanged.
     */
    private int color = 0;
    /**
     * Order runs clockwise from the top left, with midpoints between the corners in the
     * eight-point form; null until a constructor, setZone or parsing sets it.
     */
    PointF points[];

    public interface OnActivityZoneChangedListener {
        void onActivityZoneChanged();
    }

    /**
     * Listeners are left out of clone, equals and hashCode.
     */
    private List<OnActivityZoneChangedListener> mOnChangedListeners = new ArrayList<>();


    /**
     * Leaves points null, so the corner getters and clone throw NullPointerException until points
     * are set; getJSONObject instead writes an empty coords array.
     */
    public ActivityZone() {
    }

    /**
     * Stores the given array itself; the public constructors pass a fresh array and clone passes
     * deep-copied points.
     */
    private ActivityZone(PointF[] points, String id, String name, int color) {
        this.points = points;
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public ActivityZone(PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft, String id, String name) {
        this(new PointF[]{topLeft, topRight, bottomRight, bottomLeft}, id, name, 0);
    }

    public ActivityZone(PointF topLeft, PointF topMiddle, PointF topRight, PointF middleRight, PointF bottomRight, PointF bottomMiddle, PointF bottomLeft, PointF middleLeft, String id, String name) {
        this(new PointF[]{topLeft, topMiddle, topRight, middleRight, bottomRight, bottomMiddle, bottomLeft, middleLeft}, id, name, 0);
    }

    /**
     * Default rectangle spanning x 0.1 to 0.7 and y 0.1 to 0.8, as fractions between 0 and 1, with
     * null id and name.
     */
    public static ActivityZone generate4PointZone(){
        return new ActivityZone(
                    new PointF(0.1f, 0.1f),
                    new PointF(0.7f, 0.1f),
                    new PointF(0.7f, 0.8f),
                    new PointF(0.1f, 0.8f),
                    null, null);
    }

    /**
     * Same outline as generate4PointZone with four extra edge points at x 0.35 and y 0.4, listed
     * in the eight-point order.
     */
    public static ActivityZone generate8PointZone(){
        return new ActivityZone(
                new PointF(0.1f, 0.1f),
                new PointF(0.35f, 0.1f),
                new PointF(0.7f, 0.1f),
                new PointF(0.7f, 0.4f),
                new PointF(0.7f, 0.8f),
                new PointF(0.35f, 0.8f),
                new PointF(0.1f, 0.8f),
                new PointF(0.1f, 0.4f),
                null, null);
    }

    /**
     * Replaces the points without notifying listeners; this overload yields a four-point zone.
     */
    public void setZone(PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {
        points = new PointF[]{topLeft, topRight, bottomRight, bottomLeft};
    }

    public void setZone(PointF topLeft, PointF topMiddle, PointF topRight, PointF middleRight, PointF bottomRight, PointF bottomMiddle, PointF bottomLeft, PointF middleLeft) {
        points = new PointF[]{topLeft, topMiddle, topRight, middleRight, bottomRight, bottomMiddle, bottomLeft, middleLeft};
    }

    public PointF getTopLeft() {
        return points[0];
    }

    /**
     * In the eight-point order top-right sits at index 2, after top-middle; in the four-point
     * order it is at index 1. Any length other than 8 uses the four-point index.
     */
    public PointF getTopRight() {
        if(points.length == 8) return points[2];
        else return points[1];
    }

    /**
     * Index 4 for eight points (after middle-right), 2 for four; throws NullPointerException when
     * points is null.
     */
    public PointF getBottomRight() {
        if(points.length == 8) return points[4];
        else return points[2];
    }

    @Override
    public void parseJsonResponseArray(JSONArray jsonArray) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each key is read in its own try, so a missing or malformed key only logs and leaves that
     * field unchanged while the other keys are still parsed. Because zoneId is read after id,
     * zoneId wins when both exist, and a missing zoneId keeps the value taken from id.
     */
    @Override
    public void parseJsonResponseObject(JSONObject jsonObject) {
        try {
            name = jsonObject.getString("name");
        }catch (Exception e){
            Log.e(TAG, "name is missing!");
        }

        try{
            id = jsonObject.getString("id");
        }catch (Exception e){
            Log.e(TAG, "id is missing!");
        }

        try{
            id = jsonObject.getString("zoneId");
        }catch (Exception e){
            Log.e(TAG, "zoneId is missing!");
        }

        // valueOf is case-sensitive, so only exactly inclusion or exclusion is accepted; any other
        // value throws and the current type is kept.
        try {
            zonetype = ActivityZoneType.valueOf(jsonObject.getString("zonetype"));
        }catch (Exception e){
            Log.e(TAG, "zonetype is missing or has wrong value!");
        }

        try {
            color = jsonObject.getInt("color");
        }catch (Exception e){
            Log.e(TAG, "Exception when parsing color!");
            e.printStackTrace();
        }

        try {

            JSONArray coordinatesJsonArray = jsonObject.getJSONArray("coords");
            try {
                // Only arrays of 4 or 8 entries are accepted; a 5-entry array, for example, logs
                // its size and leaves the old points in place.
                if(coordinatesJsonArray.length() == 4 || coordinatesJsonArray.length() == 8) {
                    PointF[] parsedPoints = new PointF[coordinatesJsonArray.length()];

                    for (int i = 0; i < coordinatesJsonArray.length(); i++) {
                        JSONObject coordinatesJsonObject = coordinatesJsonArray.getJSONObject(i);
                        PointF point = parseCoordinateJsonObject(coordinatesJsonObject);
                        parsedPoints[i] = point;
                    }
                    // Assigned only after every entry has parsed, so a bad entry midway leaves the
                    // previous points intact rather than a half-filled array.
                    points = parsedPoints;
                }else{
                    Log.e(TAG, "Error when parsing coords: wrong coords array size " + coordinatesJsonArray.length());
                }
            }catch (Exception e){
                Log.e(TAG, "Error when parsing coords");
            }

        }catch (Exception e){
            Log.e(TAG, "coords is missing");
        }

    }

    /**
     * Reads x and y as doubles and narrows them to float; a missing key throws JSONException into
     * the caller's inner catch.
     */
    private PointF parseCoordinateJsonObject(JSONObject coordinatesJsonObject) throws JSONException {
        PointF point = new PointF();
        point.x = (float)coordinatesJsonObject.getDouble("x");
        point.y = (float)coordinatesJsonObject.getDouble("y");
        return point;
    }

    /**
     * Writes the keys that parseJsonResponseObject reads, but the id goes out only under id, not
     * zoneId. With org.json, putting a null value removes the key, so a null id, name or zonetype
     * is left out.
     */
    @Override
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);

        JSONArray coordinatesJSONArray = new JSONArray();
        for (int i = 0; points != null && i < points.length; i++) {
            JSONObject pointJSONObject = generateCoordinateObject(points[i]);
            coordinatesJSONArray.put(pointJSONObject);
        }

        jsonObject.put("coords", coordinatesJSONArray);
        jsonObject.put("color", color);
        jsonObject.put("zonetype", zonetype == null ? null : zonetype.name());
        return jsonObject;
    }

    private JSONObject generateCoordinateObject(PointF point) throws JSONException {
        JSONObject coordJSONObject = new JSONObject();
        coordJSONObject.put("x", point.x);
        coordJSONObject.put("y", point.y);
        return coordJSONObject;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        notifyActivityZoneChanged();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        notifyActivityZoneChanged();
    }

    /**
     * Keeps only the low 24 bits and rebuilds the color from a six-digit hex string, which
     * parseColor reads as fully opaque; for example, 0x1234 becomes "#001234" and returns
     * 0xFF001234, a negative int.
     */
    public int getColor() {
        String hexColor = String.format("#%06X", (0xFFFFFF & color));
        return Color.parseColor(hexColor);
    }

    public void setColor(int color) {
        this.color = color;
        notifyActivityZoneChanged();
    }

    /**
     * Compares against the raw stored value, not the opaque value getColor returns.
     */
    public boolean isColorTaken(int color){
        return this.color == color;
    }

    public int getColorIntValue() {
        return this.color;
    }

    public ActivityZoneType getZonetype() {
        return zonetype;
    }

    public void setZonetype(ActivityZoneType zonetype) {
        this.zonetype = zonetype;
        notifyActivityZoneChanged();
    }

    public PointF[] getPoints() {
        return points;
    }

    public void addOnChangedListener(OnActivityZoneChangedListener listener) {
        mOnChangedListeners.add(listener);
    }

    public void removeOnChangedListener(OnActivityZoneChangedListener listener) {
        mOnChangedListeners.remove(listener);
    }

    /**
     * Calls listeners in registration order on the caller's thread; adding or removing a listener
     * from inside a callback makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public void notifyActivityZoneChanged() {
        for (OnActivityZoneChangedListener listener : mOnChangedListeners) {
            listener.onActivityZoneChanged();
        }
    }

    /**
     * A null or empty name on either side compares as equal to anything, so only zones whose names
     * are both non-empty are ordered, by case-sensitive String order.
     */
    @Override
    public int compareTo(@NonNull ActivityZone o) {
        if (TextUtils.isEmpty(getName()) || TextUtils.isEmpty(o.getName())) {
            return 0;
        } else {
            return getName().compareTo(o.getName());
        }
    }

    /**
     * Gives each point a new PointF, so changing the copy's points leaves this zone untouched; the
     * copy starts with no listeners. Throws NullPointerException if points or any entry is null.
     */
    @Override
    public ActivityZone clone() {
        PointF[] newPoints = new PointF[this.points.length];
        for (int i = 0; i < this.points.length; i++) {
            newPoints[i] = new PointF(this.points[i].x, this.points[i].y);
        }
        ActivityZone copy = new ActivityZone(newPoints, this.id, this.name, this.color);
        copy.zonetype = this.zonetype;
        return copy;
    }

    /**
     * Compares color, points element by element, id, name and type, ignoring listeners; hashCode
     * uses the same fields, so equal zones hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ActivityZone)) return false;
        ActivityZone that = (ActivityZone) o;
        return color == that.color &&
                Arrays.equals(points, that.points) &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                zonetype == that.zonetype;
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(id, name, zonetype, color);
        result = 31 * result + Arrays.hashCode(points);
        return result;
    }
}
