package com.milerix.manager.device.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The device's push registration, sent as the "push" value of the devices web service: its
 * token, whether pushes reach the user, and how they are shown (0: not shown).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class APDevicePush {

    @JsonProperty("token")
    private String token;
    @JsonProperty("enabled")
    private boolean enabled = true;
    @JsonProperty("display_level")
    private int displayLevel = 1;

    public void setToken(String token) {
        this.token = token;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDisplayLevel(int displayLevel) {
        this.displayLevel = displayLevel;
    }
}
