package com.torvilor.android.mqtt;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A first connect has no certificate yet and asks the cloud for one; the connect listener hears how
 * that ended.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttConnectionTest {

    @Test
    public void certificateThatCannotBeCreatedIsAFailedConnect() throws Exception {
        // The identity pool is not reachable from here, so the certificate cannot be created.
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        MqttApi.getInstance().subscribe("a1example.iot.eu-west-1.amazonaws.com", (success, errorMessage) -> connected.complete(success));
        assertFalse(connected.get(1, TimeUnit.MINUTES));
    }
}
