/*
 * Builds a snapshot of the device for the SDK to send. getCurrent starts from a new instance,
 * whose Build values are read when it is constructed, and fills the components maps with hardware
 * facts. It fills the current state with levels, flags, the timezone and connectivity. Probes that
 * can report nothing are guarded, so their values are left out rather than filled with zero or a
 * default. push is not touched and keeps APDevicePush's defaults.
 */
package com.milerix.manager.device.bean;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.milerix.util.APNetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device as the SDK reports it: its identity, its components, its current state and its push
 * registration. getCurrent reads each value from the platform and leaves out what it cannot tell.
 */
public class APDevice {

    /**
     * These four Build values are copied when the instance is constructed, so every APDevice on
     * one device carries the same identity.
     */
    private String manufacturer = Build.MANUFACTURER;
    private String model = Build.MODEL;
    private String name = Build.DEVICE;
    private String modelVersion = Build.DISPLAY;
    private APComponents components = new APComponents();
    private APCurrentState currentState = new APCurrentState();
    private APDevicePush push = new APDevicePush();

    public static APDevice getCurrent(Context context) {
        APDevice device = new APDevice();
        APComponents components = device.components;
        APCurrentState state = device.currentState;

        // The device map repeats the identity values next to the OS release string and the numeric
        // API level.
        components.getDevice().put("manufacturer", device.manufacturer);
        components.getDevice().put("model", device.model);
        components.getDevice().put("name", device.name);
        components.getDevice().put("os_version", Build.VERSION.RELEASE);
        components.getDevice().put("sdk_int", Build.VERSION.SDK_INT);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        components.getScreen().put("width", metrics.widthPixels);
        components.getScreen().put("height", metrics.heightPixels);
        components.getScreen().put("density", metrics.density);
        components.getScreen().put("dpi", metrics.densityDpi);

        PackageManager pm = context.getPackageManager();
        // get must return a map for both keys here, so APComponents has to hold the back and front
        // camera entries already.
        components.getCamera().get(APComponents.CAMERA_BACK).put("available", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
        components.getCamera().get(APComponents.CAMERA_FRONT).put("available", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Every provider gets an entry, enabled or not, keyed by its name, for example "gps" ->
        // {enabled: true}.
        for (String provider : lm.getAllProviders()) {
            Map<String, Object> gps = new HashMap<String, Object>();
            gps.put("enabled", lm.isProviderEnabled(provider));
            components.getGps().put(provider, gps);
        }

        // The sticky battery intent is null where the platform has sent none.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            components.getBattery().put("present", battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false));
            components.getBattery().put("technology", battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
        }
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // A level of zero or below, as an unsupported property returns, leaves the battery level
        // unset instead of reporting 0.
        int batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (batteryLevel > 0) {
            state.setBatteryLevel(String.valueOf(batteryLevel));
        }

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // The > 0 check guards the division below; without a total, neither the total nor the
        // level is set.
        if (memory.totalMem > 0) {
            components.getMemory().put("total", memory.totalMem);
            // Percent free, rounded down by integer division, with long math and multiplying first
            // to keep precision. For example, 1,500,000,000 available of 4,000,000,000 gives
            // 150,000,000,000 / 4,000,000,000 = 37.
            state.setMemoryLevel(String.valueOf(memory.availMem * 100 / memory.totalMem));
        }

        StatFs disk = new StatFs(Environment.getDataDirectory().getPath());
        if (disk.getTotalBytes() > 0) {
            components.getDisk().put("total", disk.getTotalBytes());
            // Same percentage as for memory, taken over the data partition.
            state.setDiskLevel(String.valueOf(disk.getAvailableBytes() * 100 / disk.getTotalBytes()));
        }

        // getDefaultAdapter returns null on a device without Bluetooth, which is reported as not
        // available.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        components.getBluetooth().put("available", bluetooth != null);
        if (bluetooth != null) {
            try {
                // If reading the state throws, bluetoothActive stays unset rather than false.
                state.setBluetoothActive(bluetooth.isEnabled());
            } catch (SecurityException e) {
                // without the BLUETOOTH permission its state cannot be read
            }
        }

        // getDefaultAdapter returns null on a device without NFC, so the active flag is only set
        // where NFC exists.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(context);
        components.getNfc().put("available", nfc != null);
        if (nfc != null) {
            state.setNfcActive(nfc.isEnabled());
        }

        // The zone ID is the system default at the time of the call.
        state.setTimezone(TimeZone.getDefault().getID());
        state.setConnectivity(new APConnectivity(APNetworkUtils.isConnected(context), APNetworkUtils.getConnectionType(context),
                APNetworkUtils.getSpeedConnection(context)));

        return device;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public APComponents getComponents() {
        return components;
    }

    public APCurrentState getCurrentState() {
        return currentState;
    }

    /**
     * getCurrent never sets push, so it holds APDevicePush's defaults (enabled, display level 1,
     * no token) until set through this getter.
     */
    public APDevicePush getPush() {
        return push;
    }
}
