package com.torvilor.android.setup;

import static org.junit.Assert.assertTrue;

import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;

/**
 * Adding a device: the product list is loaded from both device-support sources before the waiting
 * setup step runs, and each product then knows the model ids its discovery looks for.
 */
public class DeviceSupportTest extends CloudTestBase {

    @Test
    public void productListLoadsBeforeTheWaitingStepRuns() throws Exception {
        DeviceSupport support = DeviceSupport.getInstance();
        support.reset();
        final boolean[] ran = new boolean[1];
        support.runAfterInitialized(() -> ran[0] = true);
        waitFor("device support", () -> ran[0]);

        assertTrue(support.isReady() && support.isReadyLegacy());
        assertTrue(support.getDeviceDescription(ProductType.basestation).getModelIds().contains("VMB4000"));
        assertTrue(support.getDeviceDescription(ProductType.cameras).getModelIds().contains("VMC4030"));
        assertTrue(support.getDeviceDescription(ProductType.doorbell).getModelIds().contains("AAD1001"));
        // the older source gives each product its sync pages
        assertTrue(support.getDeviceByDeviceType("basestation").getModelIds().contains("VMB4000"));
        assertTrue(support.getBaseUrl().startsWith("https://"));
    }
}
