package com.milerix.manager.device.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains all the available components informations of the device.
 * This bean contains a empty constructor, getter and setter for his attributes.
 *<p>
 * It includes the device, screen, camera, GPS, battery, memory, disk, bluetooth and NFC informations.
 *<p>
 * This bean is mapped to JSON by {@link com.milerix.manager.device.APDeviceManager}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "screen",
    "camera",
    "gps",
    "battery",
    "memory",
    "disk",
    "bluetooth",
    "nfc"
})
public class APComponents {
    /**
     * Key of the back camera informations.
     */
    public final static String CAMERA_BACK = "back";

    /**
     * Key of the front camera informations.
     */
    public final static String CAMERA_FRONT = "front";

    // "device" is not listed in @JsonPropertyOrder, so Jackson writes it after the listed
    // properties.
    @JsonProperty("device")
    private Map<String, Object> device = new HashMap<String, Object>();

    // Every map starts non-null and empty. Under NON_NULL an empty map is still written as {}.
    // Only a map set to null through a setter is left out.
    @JsonProperty("screen")
    private Map<String, Object> screen = new HashMap<String, Object>();

    // This map is nested and keyed by CAMERA_BACK and CAMERA_FRONT. Each value is the property map
    // for one camera.
    @JsonProperty("camera")
    private Map<String, Map<String, Object>> camera = new HashMap<String, Map<String, Object>>();
    // This has the same nested shape as camera, but no keys are created up front.
    @JsonProperty("gps")
    private Map<String, Map<String, Object>> gps = new HashMap<String, Map<String, Object>>();

    @JsonProperty("battery")
    private Map<String, Object> battery = new HashMap<String, Object>();
    @JsonProperty("memory")
    private Map<String, Object> memory = new HashMap<String, Object>();
    @JsonProperty("disk")
    private Map<String, Object> disk = new HashMap<String, Object>();
    @JsonProperty("bluetooth")
    private Map<String, Object> bluetooth = new HashMap<String, Object>();
    @JsonProperty("nfc")
    private Map<String, Object> nfc = new HashMap<String, Object>();

    /**
     * Create and init the inner composite objects, {@link APComponents#camera}.
     */
    public APComponents() {
        // Both camera entries exist from construction, so callers can fill them without a null
        // check. Both are written as {} even when nothing is filled. setCamera replaces this map
        // and these entries with it.
        camera.put(CAMERA_BACK, new HashMap<String, Object>());
        camera.put(CAMERA_FRONT, new HashMap<String, Object>());
    }

    /**
     * @see APComponents#CAMERA_BACK
     */
    public static String getCameraBack() {
        // This returns the constant, for callers that use an accessor rather than the field.
        return CAMERA_BACK;
    }

    /**
     * @see APComponents#CAMERA_FRONT
     */
    public static String getCameraFront() {
        return CAMERA_FRONT;
    }

    /**
     * @see APComponents#device
     */
    public Map<String, Object> getDevice() {
        // Getters return the live map, so callers fill it in place with no setter call.
        return device;
    }

    /**
     * Set device with all the information defined in {@link com.milerix.manager.device.bean.APComponents#device}.
     * @param device A Map containing the key and the associated value.
     */
    public void setDevice(Map<String, Object> device) {
        // The setter stores the given reference as is. Later changes through either reference are
        // shared, and null removes the key from the JSON.
        this.device = device;
    }

    /**
     * @see APComponents#screen
     */
    public Map<String, Object> getScreen() {
        return screen;
    }

    /**
     * Set screen with all the information defined in {@link APComponents#screen}.
     * @param screen A Map containing the key and the associated value.
     */
    public void setScreen(Map<String, Object> screen) {
        this.screen = screen;
    }

    /**
     * @see APComponents#camera
     */
    public Map<String, Map<String, Object>> getCamera() {
        return camera;
    }

    /**
     * Set camera with all the information defined in {@link APComponents#camera}.
     * @param camera A Map containing the key and the associated value.
     */
    public void setCamera(Map<String, Map<String, Object>> camera) {
        this.camera = camera;
    }

    /**
     * @see APComponents#gps
     */
    public Map<String, Map<String, Object>> getGps() {
        return gps;
    }

    /**
     * Set gps sensor with all the information defined in {@link APComponents#gps}.
     * @param gps A Map containing the key and the associated value.
     */
    public void setGps(Map<String, Map<String, Object>> gps) {
        this.gps = gps;
    }

    /**
     * @see APComponents#battery
     */
    public Map<String, Object> getBattery() {
        return battery;
    }

    /**
     * Set battery with all the information defined in {@link APComponents#battery}.
     * @param battery A Map containing the key and the associated value.
     */
    public void setBattery(Map<String, Object> battery) {
        this.battery = battery;
    }

    /**
     * @see APComponents#memory
     */
    public Map<String, Object> getMemory() {
        return memory;
    }

    /**
     * Set memory with all the information defined in {@link APComponents#memory}.
     * @param memory A Map containing the key and the associated value.
     */
    public void setMemory(Map<String, Object> memory) {
        this.memory = memory;
    }

    /**
     * @see APComponents#disk
     */
    public Map<String, Object> getDisk() {
        return disk;
    }

    /**
     * Set disk with all the information defined in {@link APComponents#disk}.
     * @param disk A Map containing the key and the associated value.
     */
    public void setDisk(Map<String, Object> disk) {
        this.disk = disk;
    }

     /**
     * @see APComponents#bluetooth
     */
    public Map<String, Object> getBluetooth() {
        return bluetooth;
    }

    /**
     * Set bluetooth with all the information defined in {@link APComponents#bluetooth}.
     * @param bluetooth A Map containing the key and the associated value.
     */
    public void setBluetooth(Map<String, Object> bluetooth) {
        this.bluetooth = bluetooth;
    }

    /**
     * @see APComponents#nfc
     */
    public Map<String, Object> getNfc() {
        return nfc;
    }

    /**
     * Set NFC with all the information defined in {@link APComponents#nfc}.
     * @param nfc A Map containing the key and the associated value.
     */
    public void setNfc(Map<String, Object> nfc) {
        this.nfc = nfc;
    }
}
