/*
 * Jackson wrapper for a JSON object whose "conf" key holds an APOnlineConfiguration. Other
 * top-level keys are kept in additionalProperties and written back.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "conf"
})
public class APSDKConfiguration {

    @JsonProperty("conf")
    private APOnlineConfiguration conf;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Creates a default conf, which in turn creates default components, so
    // getConf().getComponents() is non-null on a fresh object or when the JSON has no "conf" key.
    public APSDKConfiguration(){
       conf = new APOnlineConfiguration();
    }

    /**
     * The conf
     */
    @JsonProperty("conf")
    public APOnlineConfiguration getConf() {
        return conf;
    }

    /**
     * The conf
     */
    @JsonProperty("conf")
    public void setConf(APOnlineConfiguration conf) {
        this.conf = conf;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Each unknown top-level key is stored by name; a repeated name replaces the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
