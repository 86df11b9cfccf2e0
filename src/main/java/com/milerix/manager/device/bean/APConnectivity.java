/*
 * Holds the connected flag, network type and speed that APDevice.getCurrent reads through
 * APNetworkUtils; Jackson writes the annotated fields and leaves out any that are null.
 */
package com.milerix.manager.device.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The active network of the device, part of its current state.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class APConnectivity {

    @JsonProperty("connected")
    private Boolean connected;
    @JsonProperty("type")
    private String type;
    @JsonProperty("speed")
    private String speed;

    public APConnectivity(Boolean connected, String type, String speed) {
        this.connected = connected;
        this.type = type;
        this.speed = speed;
    }
}
