/*
 * Holds one audio file's metadata as a Realm-persisted object. Each public getter and setter goes
 * through the matching realmGet$/realmSet$ method, which a Realm proxy subclass can override; on a
 * plain instance those methods just read and write the fields below. parseJson fills the object
 * from a JSON object and keeps the current value for any key the JSON lacks. The type field is
 * marked @Ignore, so Realm does not store it and it lives only on the Java instance.
 */
package com.torvilor.android.devices.doorbell;

import android.util.Log;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_torvilor_android_devices_doorbell_AudioFileInfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Object holding the audio file information and metadata.
 */
public class AudioFileInfo extends RealmObject  implements Serializable,
        com_torvilor_android_devices_doorbell_AudioFileInfoRealmProxyInterface {

    /**
     * The constant names are matched exactly, case included, by valueOf in parseJson, so renaming
     * a constant changes which "type" strings from the server are accepted.
     */
    public enum AudioFileType {
        security,
        melody,
        siren,
        greeting,
        quickreply,
        none
    }

    @PrimaryKey
    private String id;

    private String title;

    private String fileName;

    private long size;

    private String md5sum;

    private long length;

    private String language;

    private String url;

    private String trackId;

    private String localURI;

    private boolean isDefault;

    /**
     * Not persisted by Realm; it starts as none and changes only when parseJson reads a valid
     * "type" value.
     */
    @Ignore
    private AudioFileType type;

    public AudioFileInfo() {
        // Realm proxies need their object context injected before use
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Starting at none rather than null matters because parseJson uses this.type.name() as the
        // fallback for a missing "type" key, which would throw on null.
        type = AudioFileType.none;
    }

    /**
     * Parses audio file from given JSON object.
     */

    public void parseJson(JSONObject audioFileJSON) {

        // Each optX call passes the current value as its fallback, so an absent key leaves that
        // field unchanged; for example {"title":"Bell"} changes only the title.
        setId(audioFileJSON.optString("id", getId()));
        setLanguage(audioFileJSON.optString("language", getLanguage()));
        // trackId and isDefault have no public accessors here, so they are read and written
        // through the Realm accessor pair directly.
        realmSet$trackId(audioFileJSON.optString("trackId", realmGet$trackId()));
        setTitle(audioFileJSON.optString("title", getTitle()));
        setMd5sum(audioFileJSON.optString("md5sum", getMd5sum()));
        setLength(audioFileJSON.optLong("length", getLength()));
        setFileName(audioFileJSON.optString("fileName", getFileName()));
        setSize(audioFileJSON.optLong("size", getSize()));
        setUrl(audioFileJSON.optString("url", getUrl()));

        // With no "type" key the fallback is the current type's name, so the type is simply parsed
        // back to itself. A value such as "Melody" does not match the lowercase melody constant,
        // so valueOf throws; the error is logged and the previous type is kept.
        String serverType = audioFileJSON.optString("type", this.type.name());
        if (serverType != null) {
            try {
                this.type = AudioFileType.valueOf(serverType);
            } catch (IllegalArgumentException e) {
                Log.e(AudioFileInfo.class.getSimpleName(), "Error during parse audio type: " + serverType, e);
            }
        }
        realmSet$isDefault(audioFileJSON.optBoolean("isDefault", realmGet$isDefault()));
    }

    /**
     * These accessors call the realmGet$/realmSet$ methods instead of touching fields, so a proxy
     * subclass that overrides those methods is always the one used.
     */
    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getFileName() {
        return realmGet$fileName();
    }

    public void setFileName(String fileName) {
        realmSet$fileName(fileName);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public String getMd5sum() {
        return realmGet$md5sum();
    }

    public void setMd5sum(String md5sum) {
        realmSet$md5sum(md5sum);
    }

    public long getSize() {
        return realmGet$size();
    }

    public void setSize(long size) {
        realmSet$size(size);
    }

    public long getLength() {
        return realmGet$length();
    }

    public void setLength(long length) {
        realmSet$length(length);
    }

    public String getUrl() {
        return realmGet$url();
    }

    public void setUrl(String url) {
        realmSet$url(url);
    }

    public String getLanguage() {
        return realmGet$language();
    }

    public void setLanguage(String language) {
        realmSet$language(language);
    }

    public String getLocalURI() {
        return realmGet$localURI();
    }

    public void setLocalURI(String localURI) {
        realmSet$localURI(localURI);
    }

    /**
     * These implementations read and write the plain fields and are what runs on an instance that
     * is not a Realm proxy.
     */
    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isDefault() {
        return isDefault;
    }

    @Override
    public String realmGet$language() {
        return language;
    }

    @Override
    public long realmGet$length() {
        return length;
    }

    @Override
    public String realmGet$localURI() {
        return localURI;
    }

    @Override
    public String realmGet$md5sum() {
        return md5sum;
    }

    @Override
    public long realmGet$size() {
        return size;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public String realmGet$trackId() {
        return trackId;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public void realmSet$fileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$isDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public void realmSet$language(String language) {
        this.language = language;
    }

    @Override
    public void realmSet$length(long length) {
        this.length = length;
    }

    @Override
    public void realmSet$localURI(String localURI) {
        this.localURI = localURI;
    }

    @Override
    public void realmSet$md5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    @Override
    public void realmSet$size(long size) {
        this.size = size;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$trackId(String trackId) {
        this.trackId = trackId;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }
}
