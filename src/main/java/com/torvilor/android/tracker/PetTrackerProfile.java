/*
 * Holds a pet's profile for a tracker: name, type, breed, birthday, weight with its unit, a
 * picture with upload and download URLs, and a flag for whether it was submitted. Accessors store
 * and return values unchanged, with no validation or conversion.
 */
package com.torvilor.android.tracker;

import android.graphics.Bitmap;

public class PetTrackerProfile {

    public enum WeightType {
        LBS,
        KG
    }

    /**
     * Text fields start as empty strings rather than null.
     */
    private String mPetName = "";
    private String mPetType = "";
    private String mPetBreed = "";
    /**
     * Birthday is kept as a plain int with 0 as default; no date meaning is applied here.
     */
    private int mPetBirthday = 0;
    private float mPetWeight = 0.0f;
    /**
     * Defaults to pounds. Changing the unit does not convert the stored weight.
     */
    private PetTrackerProfile.WeightType weightType = WeightType.LBS;
    private String pictureUploadURL = "";
    private String pictureDownloadURL = "";
    private Bitmap picture = null;
    /**
     * Changed only through setHasBeenSubmitted; no other method here sets it.
     */
    private boolean bHasBeenSubmitted = false;

    public boolean hasBeenSubmitted() {
        return bHasBeenSubmitted;
    }

    public void setHasBeenSubmitted(boolean h) {
        bHasBeenSubmitted = h;
    }

    public Bitmap getPicture() {
        return picture;
    }

    public void setPicture(Bitmap pict) {
        picture = pict;
    }

    public String getPetName() {
        return mPetName;
    }

    public void setPetName(String name) {
        mPetName = name;
    }

    public String getPictureUploadURL() {
        return pictureUploadURL;
    }

    public void setPictureUploadURL(String url) {
        pictureUploadURL = url;
    }

    public String getPictureDownloadURL() {
        return pictureDownloadURL;
    }

    public void setPictureDownloadURL(String url) {
        pictureDownloadURL = url;
    }

    public String getPetType() {
        return mPetType;
    }

    public void setPetType(String type) {
        mPetType = type;
    }

    public String getPetBreed() {
        return mPetBreed;
    }

    public void setPetBreed(String breed) {
        mPetBreed = breed;
    }

    public int getPetBirthday() {
        return mPetBirthday;
    }

    public void setPetBirthday(int birthday)
    {
       mPetBirthday = birthday;
    }

    public float getPetWeight() {
        return mPetWeight;
    }

    public void setPetWeight(float weight) {
        mPetWeight = weight;
    }

    public WeightType getWeightType() {
        return weightType;
    }

    public void setWeightType(WeightType weightType) {
        this.weightType = weightType;
    }
}
