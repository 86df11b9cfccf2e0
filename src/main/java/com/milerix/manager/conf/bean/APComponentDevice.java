/*
 * Jackson bean for the device component's settings. It adds the "timeout_patch" value to the base
 * APComponent fields and stores every unrecognised JSON key in its own map, which is written back
 * out on serialization.
 */
package com.milerix.manager.conf.bean;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class APComponentDevice extends APComponent {

    @JsonProperty("timeout_patch")
    private Long timeoutPatch;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public APComponentDevice() {
        super();
        // -1 remains when the JSON omits "timeout_patch". A JSON null replaces it with null, which
        // NON_NULL then leaves out of the output.
        timeoutPatch = -1L;
    }

    /**
     * The timeoutPatch
     */
    @JsonProperty("timeout_patch")
    public void setTimeoutPatch(Long timeoutPatch) {
        this.timeoutPatch = timeoutPatch;
    }

    /**
     * Get the timeoutPatch
     */
    @JsonProperty("timeout_patch")
    public Long getTimeoutPatch() {
        return timeoutPatch;
    }

    /**
     * Overriding the base any-getter and any-setter routes unknown keys into this class's map
     * instead.
     */
    @Override
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @Override
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
