package com.torvilor.android.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.DevicesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import stubs.cloud.CloudStub;

/**
 * Local streaming needs certificates: the device list names the base station as having them, the
 * program asks the service for them and keeps them while the station reports the same ones.
 */
public class DeviceCertificatesTest extends CloudTestBase {

    private static final String BASE = "3CA7X-100-20000001_4R01SB0000001";

    @Test
    public void deviceListBringsTheBaseStationsCertificatesAndTheStationsReportDecidesIfTheyStay() throws Exception {
        loadDevicesAndCertificates();
        SecurityUtils security = SecurityUtils.getInstance();
        assertTrue(security.isCertificateReady(BASE));
        File ownFile = ownCertificateFile();
        X509Certificate own;
        try (FileInputStream in = new FileInputStream(ownFile)) {
            own = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        byte[] phoneKey = Base64.decode(security.getPublicKeyPEM().replaceAll("-----[^-]*-----", ""), Base64.DEFAULT);
        assertArrayEquals(phoneKey, own.getPublicKey().getEncoded());

        // The station reports the certificates just issued: they are kept, none is asked again.
        String ownPem = new String(Files.readAllBytes(ownFile.toPath()));
        String peerPem = security.getPeerCertificatePEM(BASE);
        loadDevicesAndCertificates();
        assertEquals(ownPem, new String(Files.readAllBytes(ownFile.toPath())));
        assertEquals(peerPem, security.getPeerCertificatePEM(BASE));

        // Another service whose station holds other certificates: the stored ones go, new ones come.
        cloud.stop();
        pointAt(CloudStub.start(0));
        loadDevicesAndCertificates();
        assertTrue(security.isCertificateReady(BASE));
        assertNotEquals(peerPem, security.getPeerCertificatePEM(BASE));
    }

    private static void loadDevicesAndCertificates() throws Exception {
        DevicesTest.logInAndLoadDevices();
        BaseStation base = DeviceUtils.getInstance().getDeviceByUniqueId(BASE, BaseStation.class);
        waitFor("certificates", () -> !base.isLoadingCertificates());
    }

    private static File ownCertificateFile() throws Exception {
        Field context = SecurityUtils.class.getDeclaredField("context");
        context.setAccessible(true);
        File filesDir = ((Context) context.get(SecurityUtils.getInstance())).getFilesDir();
        return new File(filesDir, "data/certs/" + BASE + "/own.pem");
    }
}
