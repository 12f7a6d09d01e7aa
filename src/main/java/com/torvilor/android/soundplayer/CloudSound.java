/*
 * Holds the metadata of a sound described by a JSON object, including a presigned URL and a
 * category. The constructor reads each key on its own, so a partial object still produces an
 * instance: absent or unreadable keys are only logged, and their fields stay null or 0.
 * parseJsonResponseObject can later overlay a second JSON object onto the same instance, keeping
 * current values for keys that object lacks. Sound(CloudSound) copies these fields through the
 * getters and turns the presigned URL into the sound's url.
 */
package com.torvilor.android.soundplayer;

import com.torvilor.android.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSound {
	private final static String TAG = CloudSound.class.getSimpleName();

	private String id;
	private String title;
	private String md5sum;
	private long size;
	private String composer;
	private String performer;
	private String album;
	private String genre;
	private int duration;
	private String presignedUrl;
	private String category;

	/**
	 * Every key goes through the same guard. has() decides whether to read it or only log it as
	 * missing. A JSONException from a value that cannot be read as the requested type is caught
	 * for that field alone, so one bad value never stops the remaining fields from being parsed.
	 */
	public CloudSound(JSONObject sound){

		if (sound.has("id")) {
			try {
				id = sound.getString("id");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: id");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: id");
		}

		if(sound.has("title")) {
			try {
				title = sound.getString("title");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: title");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: title");
		}

		if(sound.has("md5sum")) {
			try {
				md5sum = sound.getString("md5sum");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: md5sum");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: md5sum");
		}

		// size and duration are primitives, so they read as 0 when their key is missing or fails
		// to parse.
		if(sound.has("size")) {
			try {
				size = sound.getLong("size");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: size");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: size");
		}

		if(sound.has("composer")) {
			try {
				composer = sound.getString("composer");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: composer");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: composer");
		}

		if(sound.has("performer")) {
			try {
				performer = sound.getString("performer");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: performer");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: performer");
		}

		if (sound.has("album")) {
			try {
				album = sound.getString("album");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: album");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: album");
		}

		if (sound.has("genre")) {
			try {
				genre = sound.getString("genre");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: genre");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: genre");
		}

		if (sound.has("duration")) {
			try {
				duration = sound.getInt("duration");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: duration");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: duration");
		}

		// Here only the key spelled "presignedURL" is read; parseJsonResponseObject also accepts
		// "presignedUrl".
		if (sound.has("presignedURL")) {
			try {
				presignedUrl = sound.getString("presignedURL");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: presignedURL");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: presignedURL");
		}

		if (sound.has("category")) {
			try {
				category = sound.getString("category");
			} catch (JSONException|IllegalArgumentException e) {
				Log.e(TAG, "Exception while parsing: category");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: category");
		}
	}

	/**
	 * optString/optLong/optInt with the current value as fallback make this a merge rather than a
	 * reset. For example, {"title":"Rain"} changes only title and keeps every other field as it
	 * was.
	 */
	public void parseJsonResponseObject(JSONObject jsonObject) {
		id = jsonObject.optString("id", id);
		title = jsonObject.optString("title", title);
		md5sum = jsonObject.optString("md5sum", md5sum);
		size = jsonObject.optLong("size", size);
		composer = jsonObject.optString("composer", composer);
		performer = jsonObject.optString("performer", performer);
		album = jsonObject.optString("album", album);
		genre = jsonObject.optString("genre", genre);
		duration = jsonObject.optInt("duration", duration);
		// "presignedURL" wins over "presignedUrl", and the current value is kept only when neither
		// key is present. For example, an object holding just "presignedUrl":"a" sets presignedUrl
		// to "a".
		presignedUrl = jsonObject.optString("presignedURL", jsonObject.optString("presignedUrl", presignedUrl));
		category = jsonObject.optString("category", category);
	}

	public String getId(){
		return id;
	}

	public String getTitle(){
		return title;
	}

	public String getMd5sum(){
		return md5sum;
	}

	public long getSize(){
		return size;
	}

	public String getComposer(){
		return composer;
	}

	public String getPerformer(){
		return performer;
	}

	public String getAlbum(){
		return album;
	}

	public String getGenre(){
		return genre;
	}

	public int getDuration(){
		return duration;
	}

	public String getPresignedUrl(){
		return presignedUrl;
	}

	public String getCategory() {
		return category;
	}
}
