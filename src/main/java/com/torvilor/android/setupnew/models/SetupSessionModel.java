/*
 * Carries the state of one device setup run: the location being set up, the chosen product type,
 * the setup flow, a model ID, two flags, the base stations updated so far and the cameras found.
 * Only the location is given at construction; every other field starts null, false or empty and is
 * filled through setters as the run goes on. The collections are handed out and replaced by
 * reference, so callers share them with this object.
 */
package com.torvilor.android.setupnew.models;

import android.support.annotation.NonNull;

import com.torvilor.android.automation.LocationInfo;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.flow.SetupFlow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SetupSessionModel {
    private static final String TAG = SetupSessionModel.class.getName();

    private LocationInfo setupLocation;
    private ProductType productType;
    private SetupFlow setupFlow;
    private String modelID;
    private boolean mFromAccountCreation = false;
    private boolean isFirstDevice = false;

    //ids of the base stations marked as updated during this session
    private Set<String> updatedBasestations = new HashSet<>();

    /** store references to discovered cameras **/
    private HashMap<String, CameraInfo> discoveredCameras = new HashMap<>();

    public SetupSessionModel(LocationInfo setupLocation) {
        this.setupLocation = setupLocation;
    }

    public LocationInfo getSetupLocation() {
        return setupLocation;
    }

    public void setSetupLocation(LocationInfo setupLocation) {
        this.setupLocation = setupLocation;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public SetupFlow getSetupFlow() {
        return setupFlow;
    }

    public void setSetupFlow(SetupFlow setupFlow) {
        this.setupFlow = setupFlow;
    }

    public String getModelID() {
        return modelID;
    }

    public void setModelID(String modelID) {
        this.modelID = modelID;
    }

    public boolean isFromAccountCreation() {
        return mFromAccountCreation;
    }

    public void setFromAccountCreation(boolean mFromAccountCreation) {
        this.mFromAccountCreation = mFromAccountCreation;
    }

    /**
     * True only for ids passed to addUpdateBasestation since creation or since the last
     * clearUpdatedBasestations call.
     */
    public boolean hasUpdatedBasestation(@NonNull String baseStationId) {
        return updatedBasestations.contains(baseStationId);
    }

    public void clearUpdatedBasestations() {
        updatedBasestations.clear();
    }

    /**
     * Adding an id that is already present changes nothing, since the ids are kept in a set.
     */
    public void addUpdateBasestation(@NonNull String baseStationId) {
        updatedBasestations.add(baseStationId);
    }

    /**
     * Returns the map held here, so entries a caller adds or removes are seen by every later
     * caller.
     */
    public HashMap<String, CameraInfo> getDiscoveredCameras() {
        return discoveredCameras;
    }

    public void setDiscoveredCameras(HashMap<String, CameraInfo> discovered) {
        this.discoveredCameras = discovered;
    }

    public boolean isFirstDevice() {
        return isFirstDevice;
    }

    public void setFirstDevice(boolean firstDevice) {
        isFirstDevice = firstDevice;
    }
}
