package com.torvilor.android.security.keyprovider;

import android.content.Context;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Base for per-alias RSA key pairs. The getters create the pair on first use, so callers need no
 * separate setup step.
 */
public abstract class KeyProvider {

    /**
     * Returns the file-backed provider on every API level.
     */
    public static KeyProvider getBest(Context context) {
        return new RsaFileKeyProvider(context);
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
