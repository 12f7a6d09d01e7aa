/*
 * Decodes a compressed sensor-history payload into three lists of SensorItem (temperature,
 * humidity, air quality) in payload order, and answers period queries over them. parseHistoryJSON
 * joins the payload's string chunks, Base64-decodes and inflates them, then cuts the bytes into
 * fixed-size records whose field widths come from "format.layout". It also stores the sampling
 * interval. The query methods read the lists and the interval it leaves behind, so a parse must
 * come first.
 */
package com.torvilor.android.sensor;

import android.util.Base64;

import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.logger.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

public class SensorsData {

    public static final String TAG = SensorsData.class.getName();

    /**
     * Rebuilt on each parse with one item per record; the three lists share each record's
     * timestamp.
     */
    private ArrayList<SensorItem> listTemperature;
    private ArrayList<SensorItem> listHumidity;
    private ArrayList<SensorItem> listAirQuality;
    /**
     * Spacing between records in milliseconds, taken from format.accumInterval in seconds (default
     * 300, i.e. 300000 ms); also the unit for counting gaps.
     */
    private long accumInterval;

    /**
     * Gap marker stored in min, max and mean of filler items; it is the lowest signed 16-bit
     * value, which a two-byte field of 0x80 0x00 decodes to.
     */
    public static final int NULL_VALUE = -32768;

    public void parseHistoryJSON(JSONObject jsonObject) {
        try {
            // The new lists are assigned before anything can fail, so after an exception they stay
            // empty or partly filled and earlier results are gone.
            listTemperature = new ArrayList<>();
            listHumidity = new ArrayList<>();
            listAirQuality = new ArrayList<>();

            JSONArray jsonArrayPayload = jsonObject.getJSONArray("payload");

            StringBuilder formatedPayload = new StringBuilder();

            for (int i = 0; i < jsonArrayPayload.length(); i++) {
                formatedPayload.append(jsonArrayPayload.getString(i));
            }

            // If inflating fails, decompressByteArray returns one byte, which is shorter than a
            // record of the default layout, so no items are produced.
            byte[] data = decompressByteArray(Base64.decode(formatedPayload.toString(), Base64.DEFAULT));

            int dataLength = data.length;

            accumInterval = jsonObject.getJSONObject("format").optInt("accumInterval", 300) * 1000;
            JSONObject jsonLayout = jsonObject.getJSONObject("format").getJSONObject("layout");

            // Widths are byte counts; a missing key falls back to 4 for the timestamp and 2 for
            // each min, max and mean.
            int timestampLength = jsonLayout.optInt("timestamp", 4);

            JSONObject jsonTemperature = jsonLayout.getJSONObject("temperature");
            int temperatureMinLength = jsonTemperature.optInt("min", 2);
            int temperatureMaxLength = jsonTemperature.optInt("max", 2);
            int temperatureMeanLength = jsonTemperature.optInt("mean", 2);

            int temperatureLength = temperatureMinLength + temperatureMaxLength + temperatureMeanLength;

            JSONObject jsonHumidity = jsonLayout.getJSONObject("humidity");
            int humidityMinLength = jsonHumidity.optInt("min", 2);
            int humidityMaxLength = jsonHumidity.optInt("max", 2);
            int humidityMeanLength = jsonHumidity.optInt("mean", 2);

            int humidityLength = humidityMinLength + humidityMaxLength + humidityMeanLength;

            JSONObject jsonAirQuality = jsonLayout.getJSONObject("airQuality");
            int airQualityMinLength = jsonAirQuality.optInt("min", 2);
            int airQualityMaxLength = jsonAirQuality.optInt("max", 2);
            int airQualityMeanLength = jsonAirQuality.optInt("mean", 2);

            int airQualityLength = airQualityMinLength + airQualityMaxLength + airQualityMeanLength;

            // Each record: timestamp, then min/max/mean for temperature, humidity and air quality
            int indexTemperatureStart = timestampLength;
            int indexTemperatureMaxStart = indexTemperatureStart + temperatureMinLength;
            int indexTemperatureMeanStart = indexTemperatureMaxStart + temperatureMaxLength;

            int indexHumidityStart = timestampLength + temperatureLength;
            int indexHumidityMaxStart = indexHumidityStart + humidityMinLength;
            int indexHumidityMeanStart = indexHumidityMaxStart + humidityMaxLength;

            int indexAirQualityStart = timestampLength + temperatureLength + humidityLength;
            int indexAirQualityMaxStart = indexAirQualityStart + airQualityMinLength;
            int indexAirQualityMeanStart = indexAirQualityMaxStart + airQualityMaxLength;

            // With all defaults a record is 4 + 3 × (2 + 2 + 2) = 22 bytes, with temperature at
            // offsets 4, 6 and 8, humidity at 10, 12 and 14, and air quality at 16, 18 and 20.
            int step = timestampLength + temperatureLength + humidityLength + airQualityLength;

            // Only whole records are read: for 50 bytes and step 22, records start at 0 and 22,
            // and the last 6 bytes are ignored.
            for (int i = 0; i + step <= dataLength; i += step) {

                byte[] elementData = Arrays.copyOfRange(data, i, i + step);

                byte[] bytesTimestamp = Arrays.copyOfRange(elementData, 0, timestampLength);

                int timestamp = bytesToInt(bytesTimestamp);

                byte[] bytesMinTemperature = Arrays.copyOfRange(elementData, indexTemperatureStart, indexTemperatureMaxStart);
                byte[] bytesMaxTemperature = Arrays.copyOfRange(elementData, indexTemperatureMaxStart, indexTemperatureMeanStart);
                byte[] bytesMeanTemperature = Arrays.copyOfRange(elementData, indexTemperatureMeanStart, indexHumidityStart);

                // 1000L makes the product long, so a seconds value such as 1,500,000,000 becomes
                // 1,500,000,000,000 ms without int overflow.
                SensorItem itemTemperature = new SensorItem(SensorConfig.SENSOR_TYPE.temperature, timestamp * 1000L, bytesToInt(bytesMinTemperature), bytesToInt(bytesMaxTemperature), bytesToInt(bytesMeanTemperature));
                listTemperature.add(itemTemperature);

                byte[] bytesMinHumidity = Arrays.copyOfRange(elementData, indexHumidityStart, indexHumidityMaxStart);
                byte[] bytesMaxHumidity = Arrays.copyOfRange(elementData, indexHumidityMaxStart, indexHumidityMeanStart);
                byte[] bytesMeanHumidity = Arrays.copyOfRange(elementData, indexHumidityMeanStart, indexAirQualityStart);

                SensorItem itemHumidity = new SensorItem(SensorConfig.SENSOR_TYPE.humidity, timestamp * 1000L, bytesToInt(bytesMinHumidity), bytesToInt(bytesMaxHumidity), bytesToInt(bytesMeanHumidity));
                listHumidity.add(itemHumidity);

                byte[] bytesMinAirQuality = Arrays.copyOfRange(elementData, indexAirQualityStart, indexAirQualityMaxStart);
                byte[] bytesMaxAirQuality = Arrays.copyOfRange(elementData, indexAirQualityMaxStart, indexAirQualityMeanStart);
                // Air quality is the last group, so its mean ends at the record's end, offset 22
                // with defaults.
                byte[] bytesMeanAirQuality = Arrays.copyOfRange(elementData, indexAirQualityMeanStart, indexAirQualityStart + airQualityLength);

                SensorItem itemAirQuality = new SensorItem(SensorConfig.SENSOR_TYPE.airQuality, timestamp * 1000L, bytesToInt(bytesMinAirQuality), bytesToInt(bytesMaxAirQuality), bytesToInt(bytesMeanAirQuality));
                listAirQuality.add(itemAirQuality);
            }
        } catch (Exception e) {
            // Any failure, such as a missing key, bad Base64 or a short field, is only printed;
            // callers see whatever was added before it.
            e.printStackTrace();
        }
    }

    private byte[] decompressByteArray(byte[] data) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            // data.length is only a starting capacity; the stream grows as the inflated output
            // exceeds it.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(data.length);
            byte[] buf = new byte[1024];

            while (!inflater.finished()) {
                int count = inflater.inflate(buf);
                // A pass that produces no bytes while more input or a dictionary is needed cannot
                // progress, so it fails instead of looping forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Incomplete compressed data");
                }
                byteArrayOutputStream.write(buf, 0, count);
            }

            byteArrayOutputStream.close();

            return byteArrayOutputStream.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
            return new byte[1];
        } finally {
            // end() releases the inflater's native memory on both the success and failure paths.
            inflater.end();
        }
    }

    public ArrayList<SensorItem> getListTemperature() {
        return listTemperature;
    }

    public ArrayList<SensorItem> getListHumidity() {
        return listHumidity;
    }

    public ArrayList<SensorItem> getListAirQuality() {
        return listAirQuality;
    }

    /**
     * Returns one sensor's items from the last timePeriod milliseconds, padded with NULL_VALUE
     * fillers so entries sit about accumInterval apart. It fills gaps before the first item,
     * between items, and after the last item up to now. An empty list gives an empty result with
     * no fillers.
     */
    public ArrayList<SensorItem> getListForPeriodWithEmptyItems(long timePeriod, SensorConfig.SENSOR_TYPE sensorType) {
        ArrayList<SensorItem> listSensor;
        ArrayList<SensorItem> listOut = new ArrayList<>();
        switch (sensorType) {
            case temperature:
                listSensor = listTemperature;
                break;
            case humidity:
                listSensor = listHumidity;
                break;
            case airQuality:
                listSensor = listAirQuality;
                break;
            default:
                Log.e(TAG, "Unknown sensor type");
                return new ArrayList<>();
        }

        // A type whose list was never parsed yields an empty result rather than throwing.
        if (listSensor == null) {
            Log.e(TAG, "sensors data list is null for this sensor type: " + sensorType.name());
            return new ArrayList<>();
        }

        long timestampCurrent = System.currentTimeMillis();
        long timestampPeriod = timestampCurrent - timePeriod;

        if (!listSensor.isEmpty()) {
            SensorItem item = listSensor.get(0); //query oldest item of that period
            if (item.getTimestamp() > timestampPeriod) { //if oldest item is inside period
                // Example: with a 5-minute interval, a first item 20 min after the period start
                // gives 4, so three fillers go at 15, 10 and 5 min before it.
                int emptySquare = calcDiff(timestampPeriod, item.getTimestamp());

                if (emptySquare > 1) {
                    long timestamp = item.getTimestamp() - ((emptySquare - 1) * accumInterval);

                    ArrayList<SensorItem> list = getListOfNullItems(sensorType, timestamp, emptySquare - 1);
                    listOut.addAll(list);
                }
            }
        }

        int listSize = listSensor.size();
        for (int index = 0; index < listSize; index++) { // query inside period
            SensorItem item = listSensor.get(index);

            // Items older than the period are skipped, and gaps are checked only after items
            // inside it.
            if (item.getTimestamp() >= timestampPeriod) {
                listOut.add(item);

                if (index < listSize - 1) {
                    SensorItem nextItem = listSensor.get(index + 1);
                    // Example: items at 10:00 and 10:20 with a 5-minute interval give 4, so three
                    // fillers go at 10:05, 10:10 and 10:15; a 9-minute gap gives 1 and no filler.
                    int emptySquare = calcDiff(item.getTimestamp(), nextItem.getTimestamp());

                    if (emptySquare > 1) {
                        long nullTimestamp = item.getTimestamp() + accumInterval;
                        ArrayList<SensorItem> list = getListOfNullItems(sensorType, nullTimestamp, emptySquare - 1);
                        listOut.addAll(list);
                    }
                }
            }
        }

        if (!listSensor.isEmpty()) {
            SensorItem item = listSensor.get(listSize - 1); //query latest item of that period
            // The trailing gap up to now is filled the same way, starting one interval after the
            // last item and keeping only fillers inside the period.
            int emptySquare = calcDiff(item.getTimestamp(), timestampCurrent);

            if (emptySquare > 1) {
                long nullTimestamp = item.getTimestamp() + accumInterval;

                ArrayList<SensorItem> list = getListOfNullItems(sensorType, nullTimestamp, emptySquare - 1);
                for (SensorItem nullItem : list) {
                    // The last item may predate the period. Example: a last item 30 min ago with a
                    // 5-minute interval gives 6, so five fillers at 25, 20, 15, 10 and 5 minutes
                    // ago, all kept for a one-hour period.
                    if (nullItem.getTimestamp() >= timestampPeriod) {
                        listOut.add(nullItem);
                    }
                }
            }
        }
        return listOut;
    }

    private int calcDiff(long timestamp1, long timestamp2) {
        // Counts whole intervals between the two times, truncated toward zero: 14 min at 5-minute
        // spacing gives 2.
        return (int) ((timestamp2 - timestamp1) / accumInterval);
    }

    /**
     * Builds count fillers spaced accumInterval apart, starting at timestamp; a count of 0 gives
     * an empty list.
     */
    private ArrayList<SensorItem> getListOfNullItems(SensorConfig.SENSOR_TYPE sensorType, long timestamp, int count) {
        ArrayList<SensorItem> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long outTimestamp = timestamp + i * accumInterval;
            list.add(new SensorItem(sensorType, outTimestamp, NULL_VALUE, NULL_VALUE, NULL_VALUE));
        }
        return list;
    }

    /**
     * Filters by period only, with no padding and in list order; it iterates listHumidity
     * directly, so a parse must have run first.
     */
    public ArrayList<SensorItem> getListHumidityForPeriod(long timePeriod) {
        ArrayList<SensorItem> list = new ArrayList<>();

        long timestampCurrent = System.currentTimeMillis();
        long timestampPeriod = timestampCurrent - timePeriod;

        for (SensorItem item : listHumidity) {
            if (item.getTimestamp() < timestampPeriod) {
                continue;
            }
            list.add(item);
        }

        return list;
    }

    public ArrayList<SensorItem> getListAirQualityForPeriod(long timePeriod) {
        ArrayList<SensorItem> list = new ArrayList<>();

        long timestampCurrent = System.currentTimeMillis();
        long timestampPeriod = timestampCurrent - timePeriod;

        for (SensorItem item : listAirQuality) {
            if (item.getTimestamp() < timestampPeriod) {
                continue;
            }
            list.add(item);
        }

        return list;
    }


    public long getAccumInterval() {
        return accumInterval;
    }

    /**
     * Fixed-width readers over reused big-endian buffers; each call clears the buffer before
     * writing.
     */
    public class ByteUtils {
        private ByteBuffer buffer = ByteBuffer.allocate(4);
        private ByteBuffer intBuffher = ByteBuffer.allocate(2);

        /**
         * Reads four bytes as a signed int; fewer leave getInt short of data, which throws
         * BufferUnderflowException, and more overflow the buffer.
         */
        public long bytesToLong(byte[] data) {
            buffer.clear();
            buffer.position(0);
            buffer.put(data, 0, data.length);
            buffer.flip();//need flip
            return buffer.getInt();
        }

        public int bytesToInt(byte[] data) {
            intBuffher.clear();
            intBuffher.position(0);
            intBuffher.put(data, 0, data.length);
            intBuffher.flip();//need flip
            return intBuffher.getShort();
        }
    }

    // Big-endian decode; the first byte keeps its sign
    public static int bytesToInt(byte[] b) {
        int value = 0;

        int len = b.length;

        // The first byte is shifted without masking, so its sign carries into the high bits:
        // {0xFF, 0x38} gives -200, and {0x80, 0x00} gives NULL_VALUE. An empty array fails here.
        value |= b[0] << (len - 1) * 8;

        for (int i = 1; i < len; i++) {
            // Later bytes are masked to 0..255, so they add bits without sign extension.
            value |= (b[i] & 0xFF) << (len - i - 1) * 8;
        }

        return value;
    }
}
