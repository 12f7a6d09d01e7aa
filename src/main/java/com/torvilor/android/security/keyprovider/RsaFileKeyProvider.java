/*
 * Stores RSA key pairs as files under the app's files directory and serves them through the
 * KeyProvider methods, with one public and one private file per alias. Both getters first call
 * generateKeysIfNeeded. Under a class-wide lock, it creates and writes a 4096-bit pair when either
 * file is absent. When both files exist, the getters decode the stored bytes with an RSA
 * KeyFactory. Public keys are kept in X.509 encoding and private keys in PKCS#8, and each reader
 * uses the matching spec. File paths come from the alias's hash code, so every method given the
 * same alias works on the same two files.
 */
package com.torvilor.android.security.keyprovider;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RsaFileKeyProvider extends KeyProvider {
    private static final String PRIVATE_KEY_POSTFIX = ".prk";
    private static final String PUBLIC_KEY_POSTFIX = ".puk";
    /**
     * Resolved against Context.getFilesDir(), so key files end up as
     * <filesDir>/data/keys/<name>.puk and <name>.prk.
     */
    private static final String KEY_DIRECTORY_PATH = "data" + File.separator + "keys";

    private Context context;

    public RsaFileKeyProvider(Context context) {
        this.context = context;
    }

    @Override
    public PublicKey getPublicKey(String alias) {
        // If either file is missing, a fresh pair is generated, stored and used directly. On a null
        // result the key is read back from disk, or is null when no pair could be stored.
        KeyPair keyPair = generateKeysIfNeeded(alias);
        if (keyPair != null) {
            return keyPair.getPublic();
        }
        return readPublicKey(alias);
    }

    /**
     * Mirrors getPublicKey. Whichever getter is called first for a new alias creates and stores
     * the whole pair, so the other one later finds both files and reads its half from disk.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        KeyPair keyPair = generateKeysIfNeeded(alias);
        if (keyPair != null) {
            return keyPair.getPrivate();
        }
        return readPrivateKey(alias);
    }

    /**
     * The results of File.delete are ignored. After this call the next getter for the alias finds
     * the files missing and creates a new pair.
     */
    @Override
    public void clear(String alias) {
        getPrivateKeyFile(alias).delete();
        getPublicKeyFile(alias).delete();
    }

    /**
     * Returns null when the file cannot be opened or its bytes do not decode as an X.509 RSA
     * public key.
     */
    private PublicKey readPublicKey(String alias) {
        byte[] keyBytes = readKeyBytes(getPublicKeyFile(alias));
        if (keyBytes == null) {
            return null;
        }

        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as readPublicKey, but decodes the bytes as a PKCS#8 RSA private key.
     */
    private PrivateKey readPrivateKey(String alias) {
        byte[] keyBytes = readKeyBytes(getPrivateKeyFile(alias));
        if (keyBytes == null) {
            return null;
        }

        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");
            return kf.generatePrivate(spec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The array is sized from File.length(). A file that cannot be opened, such as a missing one,
     * makes the FileInputStream constructor throw, and null is returned.
     */
    private byte[] readKeyBytes(File file) {
        byte[] keyBytes = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            keyBytes = new byte[(int) file.length()];
            //noinspection ResultOfMethodCallIgnored
            fis.read(keyBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return keyBytes;
    }

    private KeyPair generateKeysIfNeeded(String alias) {
        // The lock is on the class object, so the existence check and any generation run as one
        // step across all instances in the process. A thread that enters after another has stored
        // the pair finds both files and generates nothing.
        synchronized (RsaFileKeyProvider.class) {
            // Both files are required. With only one present, for example the public file written
            // but the private write failed, a new pair is generated and both files are
            // overwritten.
            if (!getPrivateKeyFile(alias).exists() || !getPublicKeyFile(alias).exists()) {
                return generateKeyPair(alias);
            }
            return null;
        }
    }

    private KeyPair generateKeyPair(String alias) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            // Generating a pair this size runs on the caller's thread while the class lock is
            // held, so other callers wait for it.
            int keyLength = 4096;
            kpg.initialize(keyLength);
            KeyPair kp = kpg.genKeyPair();
            storeKeyPair(alias, kp);
            return kp;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Deleting both files after a failed write keeps a lone public file from being used
            // later without the private key it belongs to.
            clear(alias);
        }

        return null;
    }

    private void storeKeyPair(String alias, KeyPair keyPair) throws IOException {
        PublicKey publicKey = keyPair.getPublic();
        // Wrapping getEncoded() in X509EncodedKeySpec and taking getEncoded() back writes the
        // key's own X.509 bytes, the form readPublicKey decodes.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
        final File publicKeyFile = getPublicKeyFile(alias);
        //noinspection ResultOfMethodCallIgnored
        publicKeyFile.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(publicKeyFile)) {
            fos.write(x509EncodedKeySpec.getEncoded());
        }

        // The public file is written before the private one. If the private write fails, only the
        // public file remains, and generateKeysIfNeeded treats that state as missing keys.
        PrivateKey privateKey = keyPair.getPrivate();
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        final File privateKeyFile = getPrivateKeyFile(alias);
        //noinspection ResultOfMethodCallIgnored
        privateKeyFile.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(privateKeyFile)) {
            fos.write(pkcs8EncodedKeySpec.getEncoded());
        }
    }

    /**
     * Builds the name from the alias's hash code with any minus sign replaced. For example, a hash
     * of -123 gives "m123" and a hash of 97 gives "97".
     */
    private String fileNameFromAlias(String alias) {
        return String.valueOf(alias.hashCode())
                .replace("-", "m"); // hash code may be negative
    }

    /**
     * Builds the path anew from the Context on every call. The public-key path below differs only
     * in its suffix.
     */
    private File getPrivateKeyFile(String alias) {
        return new File(context.getFilesDir().toString()
                + File.separator
                + KEY_DIRECTORY_PATH
                + File.separator
                + fileNameFromAlias(alias)
                + PRIVATE_KEY_POSTFIX);
    }

    private File getPublicKeyFile(String alias) {
        return new File(context.getFilesDir().toString()
                + File.separator
                + KEY_DIRECTORY_PATH
                + File.separator
                + fileNameFromAlias(alias)
                + PUBLIC_KEY_POSTFIX);
    }
}
