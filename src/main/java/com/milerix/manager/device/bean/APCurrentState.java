package com.milerix.manager.device.bean;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * The current state of the device.
 * This bean contains a empty constructor, getter and setter for his attributes.
 * <p/>
 * It includes the timezone, the battery level, the memory and disk levels, the connectivity state and the bluetooth and NFC status.
 * <p/>
 * This bean is mapped to JSON by {@link com.milerix.manager.device.APDeviceManager}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "timezone",
    "connectivity",
    "battery_level",
    "memory_level",
    "disk_level",
    "bluetooth_active",
    "nfc_active"
})
public class APCurrentState {

    // Wrapper types start null, and NON_NULL omits them. An unset value is therefore left out of
    // the JSON rather than sent as false or empty.
    @JsonProperty("timezone")
    private String timezone;
    @JsonProperty("connectivity")
    private APConnectivity connectivity;
    // The levels are held as Strings. Their format is whatever the caller sets, and nothing here
    // checks it.
    @JsonProperty("battery_level")
    private String batteryLevel;
    @JsonProperty("memory_level")
    private String memoryLevel;
    @JsonProperty("disk_level")
    private String diskLevel;
    // Boolean rather than boolean lets "unknown" be omitted rather than reported as inactive.
    @JsonProperty("bluetooth_active")
    private Boolean bluetoothActive;
    @JsonProperty("nfc_active")
    private Boolean nfcActive;
    // This field is not written as its own key. The any-getter below writes its entries at the top
    // level, after the ordered properties.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * The device timezone
     * @see APCurrentState#timezone
     */
    @JsonProperty("timezone")
    public String getTimezone() {
        return timezone;
    }

    /**
     * Set the device timezone.
     * @see APCurrentState#timezone
     */
    @JsonProperty("timezone")
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * The device connectivity state.
     * @see APCurrentState#connectivity
     */
    @JsonProperty("connectivity")
    public APConnectivity getConnectivity() {
        return connectivity;
    }

    /**
     * Set the device connectivity state, as defined in {@link APConnectivity}
     * @see APCurrentState#connectivity
     */
    @JsonProperty("connectivity")
    public void setConnectivity(APConnectivity connectivity) {
        this.connectivity = connectivity;
    }

    /**
     * @see APCurrentState#batteryLevel
     */
    @JsonProperty("battery_level")
    public String getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Set the device battery level
     * @see APCurrentState#batteryLevel
     */
    @JsonProperty("battery_level")
    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * @see APCurrentState#memoryLevel
     */
    @JsonProperty("memory_level")
    public String getMemoryLevel() {
        return memoryLevel;
    }

    /**
     * Set the device memory level.
     * @see APCurrentState#memoryLevel
     */
    @JsonProperty("memory_level")
    public void setMemoryLevel(String memoryLevel) {
        this.memoryLevel = memoryLevel;
    }

    /**
     * @see APCurrentState#diskLevel
     */
    @JsonProperty("disk_level")
    public String getDiskLevel() {
        return diskLevel;
    }

    /**
     * Set the device disk level.
     * @see APCurrentState#diskLevel
     */
    @JsonProperty("disk_level")
    public void setDiskLevel(String diskLevel) {
        this.diskLevel = diskLevel;
    }

    /**
     * @see APCurrentState#bluetoothActive
     */
    @JsonProperty("bluetooth_active")
    public Boolean getBluetoothActive() {
        return bluetoothActive;
    }

    /**
     * Set the bluetooth status.
     * @see APCurrentState#bluetoothActive
     */
    @JsonProperty("bluetooth_active")
    public void setBluetoothActive(Boolean bluetoothActive) {
        this.bluetoothActive = bluetoothActive;
    }

    /**
     * @see APCurrentState#nfcActive
     */
    @JsonProperty("nfc_active")
    public Boolean getNfcActive() {
        return nfcActive;
    }

    /**
     * Set the NFC status.
     * @see APCurrentState#nfcActive
     */
    @JsonProperty("nfc_active")
    public void setNfcActive(Boolean nfcActive) {
        this.nfcActive = nfcActive;
    }

    /**
     * @see APCurrentState#additionalProperties
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // This returns the live map, so changes made by the caller appear in the next
        // serialization.
        return this.additionalProperties;
    }

    /**
     * Add an additional property to {@link APCurrentState#additionalProperties}.
     */
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // On deserialization Jackson sends every key without a declared property here. Putting an
        // existing name replaces its earlier value.
        this.additionalProperties.put(name, value);
    }

}
