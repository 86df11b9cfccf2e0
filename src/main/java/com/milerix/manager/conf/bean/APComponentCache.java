/*
 * Jackson bean for the cache component's settings. It adds the "max_age" value to the base
 * APComponent fields and keeps any other JSON keys in its own map, so they are written back out on
 * serialization.
 */
package com.milerix.manager.conf.bean;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Null fields, including a maxAge set to null, are left out of the JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class APComponentCache extends APComponent {

    @JsonProperty("max_age")
    private Long maxAge;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public APComponentCache() {
        super();
        // -1 is kept when the JSON has no "max_age" key.
        maxAge = -1L;
    }

    /**
     * The max_age
     */
    @JsonProperty("max_age")
    public void setMaxAge(Long maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Get the max_age
     */
    @JsonProperty("max_age")
    public Long getMaxAge() {
        return maxAge;
    }

    /**
     * Overrides the base any-getter and any-setter so that unrecognised keys go into this class's
     * map.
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
