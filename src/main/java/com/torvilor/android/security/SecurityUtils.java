package com.torvilor.android.security;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.torvilor.android.security.keyprovider.KeyProvider;
import com.torvilor.android.utils.AppSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's credentials for local streaming from base stations: an RSA key pair, and per device
 * (unique id) the certificate the service issued to the phone for that device ("own") and the
 * device's certificate ("peer"). The certificates are kept as PEM files under
 * <filesDir>/data/certs/<uniqueId>/.
 */
public class SecurityUtils {
    private static final String TAG = "SecurityUtils";
    private static final String KEY_ALIAS = "ARLO_PKI_ALIAS";
    private static final String CERTS_DIRECTORY_PATH = "data" + File.separator + "certs";
    private static final String OWN_CERT_FILE = "own.pem";
    private static final String PEER_CERT_FILE = "peer.pem";

    private static SecurityUtils instance;

    private final Context context;
    private final KeyProvider keyProvider;
    private String pkcs1PrivateKeyPEM;

    private SecurityUtils(Context context) {
        this.context = context;
        keyProvider = KeyProvider.getBest(context);
    }

    public static synchronized SecurityUtils getInstance() {
        if (instance == null) {
            instance = new SecurityUtils(AppSingleton.getInstance());
        }
        return instance;
    }

    /**
     * The public key the service signs the phone's certificates for, as an X.509 PEM block.
     */
    public String getPublicKeyPEM() {
        PublicKey publicKey = keyProvider.getPublicKey(KEY_ALIAS);
        return publicKey == null ? null : toPEM("PUBLIC KEY", publicKey.getEncoded());
    }

    /**
     * The key pair is made on first use, so this is false only when it cannot be made or read.
     */
    public boolean privateKeyExists() {
        return keyProvider.getPrivateKey(KEY_ALIAS) != null;
    }

    /**
     * The private key as a PKCS#1 ("RSA PRIVATE KEY") PEM block, the form the local streaming
     * client reads. Null when there is no key.
     */
    public synchronized String getPrivateKeyPEM() {
        if (pkcs1PrivateKeyPEM == null) {
            PrivateKey privateKey = keyProvider.getPrivateKey(KEY_ALIAS);
            if (privateKey != null) {
                byte[] pkcs1 = pkcs8ToPkcs1(privateKey.getEncoded());
                if (pkcs1 != null) {
                    pkcs1PrivateKeyPEM = toPEM("RSA PRIVATE KEY", pkcs1);
                }
            }
        }
        return pkcs1PrivateKeyPEM;
    }

    public boolean isPKCS1PrivateKeyReady() {
        return getPrivateKeyPEM() != null;
    }

    /**
     * Stores the certificates of a cert/create answer's data object:
     * {"certsData": [{"uniqueId": ..., "ownCert": PEM, "peerCert": PEM}, ...]}.
     */
    public void parseCertificates(JSONObject data) throws JSONException {
        JSONArray certsData = data.getJSONArray("certsData");
        for (int i = 0; i < certsData.length(); i++) {
            JSONObject certData = certsData.getJSONObject(i);
            String uniqueId = certData.getString("uniqueId");
            writeCertificate(uniqueId, OWN_CERT_FILE, certData.getString("ownCert"));
            writeCertificate(uniqueId, PEER_CERT_FILE, certData.getString("peerCert"));
        }
    }

    /**
     * Compares what a base station reports with the stored certificates for it: the station's own
     * certificate must be the stored peer certificate, and the phone's certificate must be among
     * the station's peers. When they differ the stored ones are removed, so new ones are asked
     * for. Nothing happens when none are stored.
     */
    public void checkCertificates(String uniqueId, String ownCert, Set<String> peerCerts) {
        String storedOwn = readCertificate(uniqueId, OWN_CERT_FILE);
        String storedPeer = readCertificate(uniqueId, PEER_CERT_FILE);
        if (storedOwn == null && storedPeer == null) {
            return;
        }
        boolean peerMatches = storedPeer != null && normalize(storedPeer).equals(normalize(ownCert));
        boolean ownKnown = false;
        if (storedOwn != null && peerCerts != null) {
            for (String peerCert : peerCerts) {
                if (normalize(storedOwn).equals(normalize(peerCert))) {
                    ownKnown = true;
                    break;
                }
            }
        }
        if (!peerMatches || !ownKnown) {
            Log.d(TAG, "Certificates of " + uniqueId + " no longer match the base station's");
            removeCertificates(uniqueId);
        }
    }

    public boolean isCertificateReady(String uniqueId) {
        return peerCertificateExists(uniqueId) && getCertificateFile(uniqueId, OWN_CERT_FILE).exists()
                && privateKeyExists();
    }

    public boolean peerCertificateExists(String uniqueId) {
        return getCertificateFile(uniqueId, PEER_CERT_FILE).exists();
    }

    public String getPeerCertificatePEM(String uniqueId) {
        return readCertificate(uniqueId, PEER_CERT_FILE);
    }

    public void removeCertificates(String uniqueId) {
        deleteRecursively(getDeviceDirectory(uniqueId));
    }

    /**
     * Drops every certificate and the key pair, as on logout.
     */
    public synchronized void reset() {
        deleteRecursively(new File(context.getFilesDir(), CERTS_DIRECTORY_PATH));
        keyProvider.clear(KEY_ALIAS);
        pkcs1PrivateKeyPEM = null;
    }

    private File getDeviceDirectory(String uniqueId) {
        return new File(new File(context.getFilesDir(), CERTS_DIRECTORY_PATH), uniqueId);
    }

    private File getCertificateFile(String uniqueId, String name) {
        return new File(getDeviceDirectory(uniqueId), name);
    }

    private void writeCertificate(String uniqueId, String name, String pem) {
        File file = getCertificateFile(uniqueId, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pem.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Cannot store certificate of " + uniqueId + ": " + e.getMessage());
            file.delete();
        }
    }

    private String readCertificate(String uniqueId, String name) {
        File file = getCertificateFile(uniqueId, name);
        if (!file.exists()) {
            return null;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read certificate of " + uniqueId + ": " + e.getMessage());
            return null;
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * PEM text compared without its line breaks and spaces.
     */
    private static String normalize(String pem) {
        return pem == null ? "" : pem.replaceAll("\\s", "");
    }

    private static String toPEM(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.encodeToString(der, Base64.DEFAULT)
                + "-----END " + type + "-----\n";
    }

    /**
     * A PKCS#8 RSA key is SEQUENCE { version, algorithm, OCTET STRING { PKCS#1 key } }; this
     * returns the content of that OCTET STRING, or null for another layout.
     */
    private static byte[] pkcs8ToPkcs1(byte[] pkcs8) {
        if (pkcs8 == null) {
            return null;
        }
        int[] position = {0};
        if (readTag(pkcs8, position) != 0x30 || readLength(pkcs8, position) < 0) {
            return null;
        }
        // version INTEGER and algorithm SEQUENCE are skipped whole
        for (int expected : new int[]{0x02, 0x30}) {
            if (readTag(pkcs8, position) != expected) {
                return null;
            }
            int length = readLength(pkcs8, position);
            if (length < 0) {
                return null;
            }
            position[0] += length;
        }
        if (readTag(pkcs8, position) != 0x04) {
            return null;
        }
        int length = readLength(pkcs8, position);
        if (length < 0 || position[0] + length > pkcs8.length) {
            return null;
        }
        byte[] pkcs1 = new byte[length];
        System.arraycopy(pkcs8, position[0], pkcs1, 0, length);
        return pkcs1;
    }

    private static int readTag(byte[] der, int[] position) {
        return position[0] < der.length ? der[position[0]++] & 0xFF : -1;
    }

    private static int readLength(byte[] der, int[] position) {
        if (position[0] >= der.length) {
            return -1;
        }
        int first = der[position[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 4 || position[0] + count > der.length) {
            return -1;
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (der[position[0]++] & 0xFF);
        }
        return length;
    }
}
