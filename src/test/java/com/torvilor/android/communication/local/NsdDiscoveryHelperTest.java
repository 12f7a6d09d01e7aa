/*
 * Checks that camera discovery over DNS-SD keeps going when one found service fails to resolve.
 * The test starts discovery through NsdUtils with a listener that records each reported device id,
 * or "failed" on a discovery failure. It then plays the system's side by hand through
 * Robolectric's NsdManager shadow: two services are found, the first one's resolve fails, and the
 * second is resolved with a host and port. Only the resolved service may reach the listener.
 */
package com.torvilor.android.communication.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.torvilor.android.utils.AppSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Looking for the cameras on the phone's own network (DNS-SD). */
@RunWith(RobolectricTestRunner.class)
public class NsdDiscoveryHelperTest {

    /**
     * Builds a found service as the browse would deliver it. Its type is the command service type,
     * the same string later used to look up the registered discovery listener, so the two must
     * agree.
     */
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(LocalServiceInfo.getServiceTypeString(LocalServiceInfo.LocalServiceType.command, false));
        return service;
    }

    @Test
    public void aNeighbourThatFailsToResolveLeavesTheCameraToBeFound() throws Exception {
        List<String> heard = new ArrayList<>();
        NsdUtils.getInstance().discoverCameras(new LocalServiceDiscoveryListener() {
            @Override
            public void onServiceDiscovered(LocalServiceInfo serviceInfo) {
                heard.add(serviceInfo.getDeviceId());
            }

            @Override
            public void onServiceDiscoveryFailed() {
                heard.add("failed");
            }
        });
        // Runs any main-looper work that discoverCameras queued, so the discovery listener is
        // registered before the shadow is asked for it; get(0) below throws if none is.
        shadowOf(Looper.getMainLooper()).idle();
        NsdManager nsd = (NsdManager) AppSingleton.getInstance().getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo neighbour = service("arlo-5EU17B70001");
        NsdServiceInfo camera = service("arlo-5EU17B70002");
        NsdManager.DiscoveryListener browsing = shadowOf(nsd).getDiscoveryListeners(neighbour.getServiceType()).get(0);
        browsing.onServiceFound(neighbour);
        browsing.onServiceFound(camera);

        // The neighbour's resolve fails with an internal error. The assertion below requires that
        // this adds neither an id nor "failed" to heard, and that the camera's resolve listener is
        // still there to be called.
        shadowOf(nsd).getResolveListeners(neighbour).get(0).onResolveFailed(neighbour, NsdManager.FAILURE_INTERNAL_ERROR);
        camera.setHost(InetAddress.getByName("192.168.1.20"));
        camera.setPort(5000);
        shadowOf(nsd).getResolveListeners(camera).get(0).onServiceResolved(camera);
        // The expected id is the service name without its "arlo-" prefix: "arlo-5EU17B70002" gives
        // "5EU17B70002". The neighbour's failure must leave no entry.
        assertEquals(Collections.singletonList("5EU17B70002"), heard);
    }
}
