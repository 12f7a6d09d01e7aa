package com.torvilor.android.mqtt;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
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
        // The identity pool is out of reach: the phone's proxy is a closed port on this machine, so
        // the certificate cannot be created and no call leaves the machine.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            CompletableFuture<Boolean> connected = new CompletableFuture<>();
            MqttApi.getInstance().subscribe("a1example.iot.eu-west-1.amazonaws.com", (success, errorMessage) -> connected.complete(success));
            assertFalse(connected.get(1, TimeUnit.MINUTES));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
