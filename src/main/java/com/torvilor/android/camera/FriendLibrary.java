/*
 * Keeps an in-memory set of Friend entries keyed by email. parse rebuilds it from the "data" array
 * of a JSON object, and setFriend and removeFriend change one entry at a time.
 */
package com.torvilor.android.camera;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendLibrary {

	public static final String 				TAG = "FriendLibrary";
	private HashMap<String, Friend>		mapFriends = new HashMap<String, Friend>();

	public void parse(final JSONObject json) throws JSONException {
		Log.d(TAG,"parsing friends");
		// The map is cleared before the array is read. A JSONException from a missing array or bad
		// entry therefore propagates with the map empty or only partly filled.
		mapFriends.clear();
		JSONArray arrayFriends = json.getJSONArray("data");
		for (int nIndex = 0; nIndex < arrayFriends.length(); nIndex++) {
			JSONObject friend = arrayFriends.getJSONObject(nIndex);
			Friend newFriend = new Friend(friend);
			// Entries with the same email overwrite earlier ones, so the count can end up below
			// the array length; for example, three entries sharing two emails leave two friends.
			mapFriends.put(newFriend.getEmail(), newFriend);
		}
		Log.d(TAG,"friends count =  " + mapFriends.size());
	}
	
	public void setFriend(Friend _friend) {
		mapFriends.put(_friend.getEmail(), _friend);
	}
	
	public void removeFriend(String _email) {
		mapFriends.remove(_email);
	}
	
	public Friend[] getFriendsArray() {
		Friend[] arrFriends = new Friend[mapFriends.size()];
		return mapFriends.values().toArray(arrFriends);
	}

	public Friend getFriendByEmail(String _strEmail) {
		return mapFriends.get(_strEmail);
	}
	
	public int getFriendsCount() {
		return mapFriends.size();
	}

	/**
	 * Returns true as soon as any one friend has status EXPIRED. An empty library gives false.
	 */
	public boolean hasExpired() {
		if (mapFriends == null)
			return false;
		for (Friend friend : mapFriends.values())
			if (friend.getStatus() == Friend.Status.EXPIRED)
				return true;
		return false;
	}
}
