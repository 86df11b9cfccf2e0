/*
 * Holds the configuration received online and persists it as JSON in preferences. save()
 * serializes the whole object under APConst.PREFS_CONFIGURATION, including the nested
 * APComponents, the debug settings and unrecognised keys. The static load() reads that string back
 * into a new instance.
 */
package com.milerix.manager.conf.bean;

import com.milerix.APConst;
import com.milerix.util.APLog;
import com.milerix.util.APPrefUtils;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Null fields are left out when saving. In the order list, only COMPONENTS, DEBUG and TIMEOUT
 * match properties here; keys such as NAME_APP or APP_KEY, if present in the JSON, land in
 * additionalProperties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "NAME_APP",
    "APP_KEY",
    "FLURRY_KEY",
    "COMPONENTS",
    "DEBUG",
    "TIMEOUT"
})
public class APOnlineConfiguration {

    // The flurry key is read from and written to the JSON key "FLURRY_KEY_ANDROID".
    @JsonProperty("FLURRY_KEY_ANDROID")
    private String flurryKey;
    @JsonProperty("COMPONENTS")
    private APComponents components;
    @JsonProperty("DEBUG")
    private APDebug debug;
    // TIMEOUT is kept as the raw string from the JSON, with no parsing here.
    @JsonProperty("TIMEOUT")
    private String timeout;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    private static final String TAG = "APOnlineConfiguration";

    // Starts with a default APComponents, so getComponents() is non-null for a fresh object or for
    // JSON without COMPONENTS.
    public APOnlineConfiguration(){
        components = new APComponents();
    }

    // Ignores all three arguments and sets nothing, so components stays null here, unlike with the
    // no-argument constructor.
    public APOnlineConfiguration(String googleProjectId, Class pushActivityClass, int pushIcon){
    }

    @JsonProperty("FLURRY_KEY_ANDROID")
    public String getFlurryKey() {
        return flurryKey;
    }

    @JsonProperty("FLURRY_KEY_ANDROID")
    public void setFlurryKey(String flurryKey) {
        this.flurryKey = flurryKey;
    }

    @JsonProperty("COMPONENTS")
    public APComponents getComponents() {
        return components;
    }

    @JsonProperty("COMPONENTS")
    public void setComponents(APComponents components) {
        this.components = components;
    }

    @JsonProperty("DEBUG")
    public APDebug getDebug() {
        return debug;
    }

    @JsonProperty("DEBUG")
    public void setDebug(APDebug debug) {
        this.debug = debug;
    }

    @JsonProperty("TIMEOUT")
    public String getTimeout() {
        return timeout;
    }

    @JsonProperty("TIMEOUT")
    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // Any failure, in reading the stored string or in parsing it, is logged and gives null, so
    // callers must check the result.
    public static APOnlineConfiguration load() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(APPrefUtils.readString(APConst.PREFS_CONFIGURATION, ""),
                    APOnlineConfiguration.class);
        } catch (Exception e) {
            APLog.printError(TAG, e);
        }
        return null;
    }

    // Only JsonProcessingException is caught; when it occurs, the stored value is left unchanged.
    public void save(){
        try {
            ObjectMapper mapper = new ObjectMapper();
            String configuration = mapper.writeValueAsString(this);
            APPrefUtils.writeString(APConst.PREFS_CONFIGURATION, configuration);
        } catch (JsonProcessingException e) {
            APLog.printError(TAG, e);
        }
    }
}
