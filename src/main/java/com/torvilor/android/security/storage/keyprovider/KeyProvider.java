package com.torvilor.android.security.storage.keyprovider;

import android.content.Context;
import android.os.Build;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Base for per-alias RSA key pairs. The getters create the pair when it is missing.
 */
public abstract class KeyProvider {

    public static KeyProvider getBest(Context context) {
        // From API 18 (Jelly Bean MR2) the keystore-backed provider is chosen. Older devices keep
        // keys in app files.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new RsaKeyStoreKeyProvider(context);
        } else {
            return new RsaFileKeyProvider(context);
        }
    }

    /**
     * getPublicKey. Creates public key if need and return
     * @param alias - uniq identifier of key.
     */
    public abstract PublicKey getPublicKey(String alias);

    /**
     * getPrivateKey. Creates private key if need and return
     * @param alias - uniq identifier of key.
     */
    public abstract PrivateKey getPrivateKey(String alias);

    /**
     * remove keys, associated with alias
     * @param alias - uniq identifier of key.
     */
    public abstract void clear(String alias);
}
