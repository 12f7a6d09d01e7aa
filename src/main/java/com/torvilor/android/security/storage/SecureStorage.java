/*
 * Keeps string values in one key/value file under the app's files directory. Keys are
 * Base64-encoded and values are encrypted with RSA/ECB/PKCS1Padding. Writes fetch the public key
 * and reads fetch the private key for a single fixed alias, from the provider chosen at
 * construction; KeyProvider.getBest returns an RsaFileKeyProvider that keeps the pair as files.
 * Every operation encodes the key before reaching the file processor, so the stored lookups always
 * use the encoded form. Each Async method runs its synchronous counterpart in an AsyncTask on the
 * shared thread pool and reports through a ResultCallback.
 */
package com.torvilor.android.security.storage;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.security.Decryptor;
import com.torvilor.android.security.Encryptor;
import com.torvilor.android.security.keyprovider.KeyProvider;
import com.torvilor.android.utils.KeyValueFileProcessor;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;
import java.util.Set;

public class SecureStorage {

    /**
     * Every stored value is encrypted under the pair kept for this alias. Values already written
     * were encrypted with that pair's public key, so they depend on that same pair.
     */
    private static final String KEY_ALIAS = "ARLO_SECURE_STORAGE_ALIAS";
    /**
     * Resolved against getFilesDir(), which gives <filesDir>/data/data, next to the data/keys
     * folder used by the file key provider.
     */
    private static final String FILE_PATH = "data" + File.separator + "data";
    private Context context;
    private KeyProvider keyProvider;
    private KeyValueFileProcessor fileProcessor;

    public interface ResultCallback<V> {
        void onFinished(V result);
    }

    public SecureStorage(Context context) {
        this.context = context;
        keyProvider = KeyProvider.getBest(context);
        // The data file path is fixed here once, and this processor serves every later call on the
        // instance.
        fileProcessor = new KeyValueFileProcessor(getDataFile());
    }

    /**
     * Returns false only when Encryptor.EncryptionException is thrown. The first call for the
     * alias may also generate and store a 4096-bit pair, so this call can take a long time.
     */
    public boolean put(String key, String data) {
        try {
            key = encodeKey(key);

            PublicKey publicKey = keyProvider.getPublicKey(KEY_ALIAS);
            Encryptor encryptor = new Encryptor("RSA/ECB/PKCS1Padding", publicKey);
            String encryptedData = encryptor.encrypt(data);

            // Stored under the encoded key, so passing the same raw key to get, has or remove
            // finds this entry.
            fileProcessor.write(key, encryptedData);
            return true;
        } catch (Encryptor.EncryptionException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void putAsync(final String key, final String data, @Nullable final ResultCallback<Boolean> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                boolean result = SecureStorage.this.put(key, data);
                if (callback != null) {
                    // The callback is invoked from inside doInBackground, on whatever thread runs
                    // it, rather than from a completion step.
                    callback.onFinished(result);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void putAsync(Map<String, String> pairs, @Nullable ResultCallback<Boolean> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void[] params) {
                // allMatch stops at the first entry whose put returns false, so the remaining
                // entries are not written and the callback receives false. An empty map writes
                // nothing and reports true.
                boolean result = Stream.of(pairs.entrySet())
                        .distinctBy(Map.Entry::getKey)
                        .allMatch(entry -> SecureStorage.this.put(entry.getKey(), entry.getValue()));
                if (callback != null) {
                    callback.onFinished(result);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when no entry exists for the key or when Decryptor.DecryptionException is
     * thrown. The private key is requested only when a stored value is found.
     */
    public String get(String key) {
        try {
            key = encodeKey(key);
            String data = fileProcessor.read(key);
            if (data != null) {

                PrivateKey privateKey = keyProvider.getPrivateKey(KEY_ALIAS);
                Decryptor decryptor = new Decryptor("RSA/ECB/PKCS1Padding", privateKey);

                return decryptor.decrypt(data);
            }
        } catch (Decryptor.DecryptionException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void getAsync(final String key, @NonNull final ResultCallback<String> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void[] params) {
                String value = SecureStorage.this.get(key);
                callback.onFinished(value);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void getAsync(final Set<String> keys, @NonNull final ResultCallback<Map<String, String>> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void[] params) {
                // Each requested key is paired with get's result for it, and the keys are looked
                // up one after another within this single background run.
                Map<String, String> values = Stream.of(keys).collect(Collectors.toMap(s -> s, SecureStorage.this::get));
                callback.onFinished(values);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void remove(String key) {
        key = encodeKey(key);

        fileProcessor.remove(key);
    }

    public void removeAsync(final String key, @Nullable final ResultCallback<Void> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                SecureStorage.this.remove(key);
                if (callback != null) {
                    callback.onFinished(null);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeAsync(final Set<String> keys, @Nullable final ResultCallback<Void> callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                Stream.of(keys).forEach(key -> SecureStorage.this.remove(key));
                if (callback != null) {
                    callback.onFinished(null);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Answers from the file processor alone, without touching keys or decrypting, so an entry
     * counts as present even if it would not decrypt.
     */
    public boolean has(String key) {
        key = encodeKey(key);

        return fileProcessor.contains(key);
    }

    /**
     * With NO_WRAP the result is a single line with no line breaks. For example, "id" is the bytes
     * 0x69 0x64 and encodes to "aWQ=". getBytes() uses the platform default charset.
     */
    private String encodeKey(String key) {
        return Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
    }

    private File getDataFile() {
        return new File(context.getFilesDir().toString()
                + File.separator
                + FILE_PATH);
    }
}
