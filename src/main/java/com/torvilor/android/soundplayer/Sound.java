/*
 * Holds the metadata of a playable sound: either a local sound addressed by containerPath or a
 * remote one addressed by url. An instance can come from a JSON object (missing or malformed keys
 * are logged and skipped), from a CloudSound (its presigned URL becomes url), or as a new
 * recording with a random id and the "Recording" genre. toJSONObject writes the fields back under
 * the same keys the JSON constructor reads. isPreinstalled and isRecording classify a sound by
 * whether url is null and by its genre.
 */
package com.torvilor.android.soundplayer;

import com.torvilor.android.logger.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Sound {

	private final static String TAG = Sound.class.getSimpleName();

	/**
	 * This is the genre set by the recording constructor, and isRecording compares against it.
	 */
	public static final String GENRE_RECORDING = "Recording";

	private String id;
	private String title;
	private String md5sum;
	private long size;
	private String composer;
	private String performer;
	private String album;
	private String genre;
	private int duration;
	/**
	 * At most one of containerPath and url is written by toJSONObject, and containerPath takes
	 * precedence.
	 */
	private String containerPath;
	private String url;

	/**
	 * Every key is read separately behind has(), and its JSONException is caught, so a missing or
	 * unreadable key leaves that field null or 0 while the others are still filled.
	 */
	public Sound(JSONObject sound){
		if(sound.has("id")) {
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
		
		if(sound.has("album")) {
			try {
				album = sound.getString("album");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: album");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: album");
		}
		
		if(sound.has("genre")) {
			try {
				genre = sound.getString("genre");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: genre");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: genre");
		}
		
		if(sound.has("duration")) {
			try {
				duration = sound.getInt("duration");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: duration");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: duration");
		}
		
		if(sound.has("containerPath")) {
			try {
				containerPath = sound.getString("containerPath");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: containerPath");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: containerPath");
		}
		
		if(sound.has("url")) {
			try {
				url = sound.getString("url");
			} catch (JSONException e) {
				Log.e(TAG, "Exception while parsing: url");
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Missing parameter: url");
		}
	}

	/**
	 * This method should be used if you know that all mandatory parameters are defined
	 */
	public void parseJsonResponseObject(JSONObject jsonObject) {
		// Unlike the constructor, this overwrites every field. A missing string key yields "" and
		// a missing number yields 0. A missing url therefore becomes "" rather than null, and
		// isPreinstalled then returns false.
		id = jsonObject.optString("id");
		title = jsonObject.optString("title");
		md5sum = jsonObject.optString("md5sum");
		size = jsonObject.optLong("size");
		composer = jsonObject.optString("composer");
		performer = jsonObject.optString("performer");
		album = jsonObject.optString("album");
		genre = jsonObject.optString("genre");
		duration = jsonObject.optInt("duration");
		containerPath = jsonObject.optString("containerPath");
		url = jsonObject.optString("url");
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

	public String getContainerPath(){
		return containerPath;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Uses the title as the text shown for the sound.
	 */
	@Override
	public String toString() {
		return title;
	}

	/**
	 * Builds the JSON form read by the Sound(JSONObject) constructor. A failing put is caught, and
	 * whatever was added so far is returned.
	 */
	public JSONObject toJSONObject() {
		JSONObject result = new JSONObject();
		try {
			result.put("album", album);
			result.put("composer", composer);

			// For example, a sound built from a CloudSound has a null containerPath, so its url is
			// written instead. A sound with both fields set loses url in the output.
			if(containerPath != null){
				result.put("containerPath", containerPath);
			} else if(url != null){
				result.put("url", url);
			}

			// duration and size are primitives, so they are always written, as 0 when unset. Null
			// string fields are dropped, because org.json's put with a null value removes the key.
			result.put("duration", duration);
			result.put("genre", genre);
			result.put("id", id);
			result.put("md5sum", md5sum);
			result.put("performer", performer);
			result.put("size", size);
			result.put("title", title);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * containerPath stays null, and category has no counterpart here, so it is not carried over.
	 * The sound counts as preinstalled only if the CloudSound had no presigned URL.
	 */
	public Sound(CloudSound sound) {
		id = sound.getId();
		title = sound.getTitle();
		md5sum = sound.getMd5sum();
		size = sound.getSize();
		composer = sound.getComposer();
		performer = sound.getPerformer();
		album = sound.getAlbum();
		genre = sound.getGenre();
		duration = sound.getDuration();
		url = sound.getPresignedUrl();
	}

	/**
	 * Creates a recording: a fresh random UUID gives each one a distinct id. composer, performer,
	 * album and containerPath stay null.
	 */
	public Sound(String title, String md5sum, long size, int duration, String presignedUrl) {
		this.id = UUID.randomUUID().toString();
		this.title = title;
		this.md5sum = md5sum;
		this.size = size;
		this.duration = duration;
		this.url = presignedUrl;
		this.genre = GENRE_RECORDING;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * True only when url is null, for example for a sound read from JSON that held containerPath
	 * but no url.
	 */
	public boolean isPreinstalled() {
		return url == null;
	}

	/**
	 * Calling equals on the constant makes a null genre give false instead of throwing.
	 */
	public boolean isRecording() {
		return GENRE_RECORDING.equals(genre);
	}
}
