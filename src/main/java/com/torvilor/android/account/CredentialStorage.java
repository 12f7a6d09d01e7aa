package com.torvilor.android.account;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torvilor.android.security.storage.SecureStorage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Store account credentials (user name/password) using secure storage.
 */
@SuppressWarnings("WeakerAccess")
public class CredentialStorage {

	/**
	 * Created on first getInstance call; the cached username and password live as long as this
	 * instance.
	 */
	private static CredentialStorage instance;

	/**
	 * In-memory copies of the last stored or read values: null before any store or completed read,
	 * and again after reset.
	 */
	private String username;
	private String password;

	public static CredentialStorage getInstance() {
		if (instance == null) {
			instance = new CredentialStorage();
		}
		return instance;
	}

	/**
	 * Store user credentials.
	 * @param context Android context
	 * @param username User name
	 * @param password Password
	 */
	public void store(Context context, @NonNull String username, @NonNull String password) {
		// The cache is updated before the asynchronous write, so a get right after store reports
		// the new values even if the write has not finished.
		this.username = username;
		this.password = password;
		Map<String, String> map = new HashMap<>();
		map.put("com.torvilor.android.ACCOUNT_EMAIL", username);
		map.put("com.torvilor.android.ACCOUNT_PASSWORD", password);

		SecureStorage secureStorage = new SecureStorage(context);
		// With a null callback, the caller is not told when the write completes or whether it
		// failed.
		secureStorage.putAsync(map, null);
	}

	/**
	 * Store user name of logged-in user.
	 * @param context Android context
	 * @param username User name to store
	 */
	public void storeUsername(Context context, @NonNull String username) {
		this.username = username;
		SecureStorage secureStorage = new SecureStorage(context);
		secureStorage.putAsync("com.torvilor.android.ACCOUNT_EMAIL", username, null);
	}

	/**
	 * Store password of logged-in user.
	 * @param context Android context
	 * @param password Password to store
	 */
	public void storePassword(Context context, @NonNull String password) {
		this.password = password;
		SecureStorage secureStorage = new SecureStorage(context);
		secureStorage.putAsync("com.torvilor.android.ACCOUNT_PASSWORD", password, null);
	}

	/**
	 * Reset stored credentials.
	 * @param context Android context
	 */
	public void reset(Context context) {
		// The cache is cleared first, so a later get no longer reports the old pair at once.
		username = null;
		password = null;
		Set<String> keys = new HashSet<>();
		keys.add("com.torvilor.android.ACCOUNT_EMAIL");
		keys.add("com.torvilor.android.ACCOUNT_PASSWORD");

		SecureStorage secureStorage = new SecureStorage(context);
		secureStorage.removeAsync(keys, null);
	}

	/**
	 * Retrieve credentials.
	 * @param context Android context
	 * @param callback Callback that is invoked when credentials are returned
	 */
	public void get(Context context, @NonNull CredentialsCallback callback) {
		// If we have cached both username and password, report them at once;
		// they are then read again from secure storage
		if (username != null && password != null) {
			// The callback can fire twice: once here from the cache, and again when the storage
			// read completes.
			callback.onCredentialsFound(username, password);
		}

		Set<String> keys = new HashSet<>();
		keys.add("com.torvilor.android.ACCOUNT_EMAIL");
		keys.add("com.torvilor.android.ACCOUNT_PASSWORD");

		SecureStorage secureStorage = new SecureStorage(context);
		// Reads the same two keys that store writes.
		secureStorage.getAsync(keys, credentials -> {
			// The storage result overwrites the cache, so the second callback gets what storage
			// returned, not the earlier cached pair.
			username = credentials.get("com.torvilor.android.ACCOUNT_EMAIL");
			password = credentials.get("com.torvilor.android.ACCOUNT_PASSWORD");

			callback.onCredentialsFound(username, password);
		});
	}

	/**
	 * Callback used for retrieving stored credentials.
	 */
	public interface CredentialsCallback {
		void onCredentialsFound(String username, String password);
	}
}
