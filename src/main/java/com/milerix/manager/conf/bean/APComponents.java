/*
 * Groups the per-feature component settings from the online configuration, with one object per
 * JSON key such as "Ad", "Push" or "Cache". Device and Cache use subclasses of APComponent with
 * extra fields, Note uses APComponentNote, and the rest use the base type. The constructor fills
 * every slot with a default object, so keys missing from the JSON keep those defaults. Keys the
 * class does not know are kept in additionalProperties and written back out.
 */
package com.milerix.manager.conf.bean;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixes the order of the listed keys when writing. "Cache" and "Version" are not listed, so
 * Jackson writes them after the listed ones.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Ad",
        "Poll",
        "Location",
        "Push",
        "Device",
        "Crash",
        "Note",
        "Stat",
        "Tuto",
        "Dialog",
        "NetworkQuality",
        "Online",
})
public class APComponents {

    // Each @JsonProperty here ties the capitalised field to the exact JSON key, which is
    // case-sensitive.
    @JsonProperty("Ad")
    private APComponent Ad;
    @JsonProperty("Poll")
    private APComponent Poll;
    @JsonProperty("Location")
    private APComponent Location;
    @JsonProperty("Push")
    private APComponent Push;
    // Typed as APComponentDevice so that the "timeout_patch" value inside the Device object is
    // bound.
    @JsonProperty("Device")
    private APComponentDevice Device;
    @JsonProperty("Crash")
    private APComponent Crash;
    @JsonProperty("Note")
    private APComponentNote Note;
    // Typed as APComponentCache so that "max_age" inside the Cache object is bound.
    @JsonProperty("Cache")
    private APComponentCache Cache;
    @JsonProperty("Stat")
    private APComponent Stat;
    @JsonProperty("Tuto")
    private APComponent Tuto;
    @JsonProperty("Dialog")
    private APComponent Dialog;
    @JsonProperty("NetworkQuality")
    private APComponent NetworkQuality;
    @JsonProperty("Online")
    private APComponent Online;
    @JsonProperty("Version")
    private APComponent Version;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Each slot starts as a default object of its declared type, so getters return non-null unless
    // a setter or a JSON null replaces it. For Device and Cache this also means -1 defaults for
    // their extra values.
    public APComponents() {
        Ad = new APComponent();
        Poll = new APComponent();
        Location = new APComponent();
        Push = new APComponent();
        Device = new APComponentDevice();
        Crash = new APComponent();
        Cache = new APComponentCache();
        Note = new APComponentNote();
        Stat = new APComponent();
        Tuto = new APComponent();
        Dialog = new APComponent();
        NetworkQuality = new APComponent();
        Online = new APComponent();
        Version = new APComponent();
    }

    /**
     * The Component Ad
     */
    public APComponent getAd() {
        return Ad;
    }

    /**
     * The Component Ad
     */
    public void setAd(APComponent ad) {
        this.Ad = ad;
    }

    /**
     * The Component Poll
     */
    public APComponent getPoll() {
        return Poll;
    }

    /**
     * The Component Poll
     */
    public void setPoll(APComponent poll) {
        this.Poll = poll;
    }

    /**
     * The Component Location
     */
    public APComponent getLocation() {
        return Location;
    }

    /**
     * The Component Location
     */
    public void setLocation(APComponent location) {
        this.Location = location;
    }

    /**
     * The Component Push
     */
    public APComponent getPush() {
        return Push;
    }

    /**
     * The Component Push
     */
    public void setPush(APComponent push) {
        this.Push = push;
    }

    /**
     * The Component Device
     */
    public APComponentDevice getDevice() {
        return Device;
    }

    /**
     * The Component Device
     */
    public void setDevice(APComponentDevice device) {
        this.Device = device;
    }

    /**
     * The Component Crash
     */
    public APComponent getCrash() {
        return Crash;
    }

    /**
     * The Component Crash
     */
    public void setCrash(APComponent crash) {
        this.Crash = crash;
    }

    /**
     * The Component Note
     */
    public APComponentNote getNote() {
        return Note;
    }

    /**
     * The Component Note
     */
    public void setNote(APComponentNote note) {
        this.Note = note;
    }

    /**
     * The Component Stat
     */
    public APComponent getStat() {
        return Stat;
    }

    /**
     * The Component Stat
     */
    public void setStat(APComponent stat) {
        this.Stat = stat;
    }

    /**
     * The Component Tuto
     */
    public APComponent getTuto() {
        return Tuto;
    }

    /**
     * The Component Tuto
     */
    public void setTuto(APComponent tuto) {
        this.Tuto = tuto;
    }

    /**
     * The Component Dialog
     */
    public APComponent getDialog() {
        return Dialog;
    }

    /**
     * The Component Dialog
     */
    public void setDialog(APComponent dialog) {
        this.Dialog = dialog;
    }

    /**
     * The Component Network Quality
     */
    public APComponent getNetworkQuality() {
        return NetworkQuality;
    }

    /**
     * The Component Network Quality
     */
    public void setNetworkQuality(APComponent networkQuality) {
        this.NetworkQuality = networkQuality;
    }

    /**
     * The Component Online
     */
    public APComponent getOnline() {
        return Online;
    }

    /**
     * The Component Online
     */
    public void setOnline(APComponent online) {
        this.Online = online;
    }

    /**
     * The Component version
     */
    public APComponent getVersion() {
        return Version;
    }

    /**
     * The Component version
     */
    public void setVersion(APComponent version) {
        this.Version = version;
    }

    /**
     * The Component Cache
     */
    public APComponentCache getCache() {
        return Cache;
    }

    /**
     * The Component Cache
     */
    public void setCache(APComponentCache cache) {
        this.Cache = cache;
    }

    // Collects every top-level key not declared above, whatever its name, so it survives a load
    // and save round trip.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called by Jackson for each unknown key; a repeated key overwrites the earlier value in the
    // map.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
