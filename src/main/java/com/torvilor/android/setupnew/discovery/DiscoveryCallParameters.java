package com.torvilor.android.setupnew.discovery;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a locate request looks for. A device identifier (serial number) selects one device; without
 * it, the model ids and then the device type filter the located devices. Extra request parameters
 * are sent with the locate request as they are.
 */
public class DiscoveryCallParameters {

    private Set<String> modelIds;
    private String deviceTypeString;
    private String deviceIdentifier;
    private Map<String, String> extraRequestParameters;

    public DiscoveryCallParameters(String deviceIdentifier) {
        this(deviceIdentifier, null);
    }

    public DiscoveryCallParameters(String deviceIdentifier, Map<String, String> extraRequestParameters) {
        this.deviceIdentifier = deviceIdentifier;
        this.extraRequestParameters = extraRequestParameters;
    }

    public DiscoveryCallParameters(Set<String> modelIds, String deviceTypeString) {
        this(modelIds, deviceTypeString, null);
    }

    public DiscoveryCallParameters(Set<String> modelIds, String deviceTypeString, Map<String, String> extraRequestParameters) {
        this.modelIds = modelIds != null ? new HashSet<>(modelIds) : null;
        this.deviceTypeString = deviceTypeString;
        this.extraRequestParameters = extraRequestParameters;
    }

    public Set<String> getModelIds() {
        return modelIds;
    }

    public String getDeviceTypeString() {
        return deviceTypeString;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public Map<String, String> getExtraRequestParameters() {
        return extraRequestParameters;
    }
}
