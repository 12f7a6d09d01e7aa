/*
 * Checks that the key pair KeyProvider.getBest hands out for an alias lasts beyond the provider
 * object. A public key from one provider encrypts bytes that the private key from a later provider
 * decrypts. After clear, the next lookup returns a different key. Two threads asking for a new
 * alias at the same moment get the same key, and later lookups return it too.
 */
package com.torvilor.android.security.keyprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The key pair that protects stored secrets lives in the app's files and outlives the provider
 * object: what one provider encrypts, the next one decrypts, until the alias is cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyProviderTest {

    @Test
    public void storedPairDecryptsAcrossProvidersUntilCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] secret = "account-token".getBytes(StandardCharsets.UTF_8);

        PublicKey first = KeyProvider.getBest(context).getPublicKey("credentials");
        // RSA with PKCS#1 padding: only the matching private key can open the sealed bytes, so a
        // successful decrypt proves the second provider holds the same pair.
        Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, first);
        byte[] sealed = encrypt.doFinal(secret);

        KeyProvider again = KeyProvider.getBest(context);
        assertEquals(first, again.getPublicKey("credentials"));
        Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        decrypt.init(Cipher.DECRYPT_MODE, again.getPrivateKey("credentials"));
        assertArrayEquals(secret, decrypt.doFinal(sealed));

        // After clear the alias has no stored pair, so the next getBest makes a new one with a
        // different public key.
        again.clear("credentials");
        assertNotEquals(first, KeyProvider.getBest(context).getPublicKey("credentials"));
    }

    @Test
    public void twoFirstCallsAtOnceGetTheStoredPair() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The latch holds both tasks until both are queued, so their first getBest calls overlap
        // instead of running one after the other.
        CountDownLatch start = new CountDownLatch(1);
        Callable<PublicKey> firstCall = () -> {
            start.await();
            return KeyProvider.getBest(context).getPublicKey("settings");
        };
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<PublicKey> one = pool.submit(firstCall);
        Future<PublicKey> other = pool.submit(firstCall);
        start.countDown();
        PublicKey key = one.get();
        assertEquals(key, other.get());
        // A third, later lookup must match as well, which shows the pair from the race was stored
        // and not only returned.
        assertEquals(key, KeyProvider.getBest(context).getPublicKey("settings"));
        pool.shutdown();
    }
}
