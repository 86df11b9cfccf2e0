/*
 * Jackson fills these fields from the version answer by their JSON names and skips unknown keys.
 * The three flags start at false, so a flag the response leaves out reads as false rather than
 * null.
 */
package com.milerix.manager.version.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The version web service's answer. fromStore and forced default to false, so the dialog never
 * unboxes a null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APVersionBean {

    @JsonProperty("has_newer")
    private Boolean hasNewer = false;
    /**
     * newVersion, url and message have no default and stay null when the response omits them.
     */
    @JsonProperty("new_version")
    private String newVersion;
    @JsonProperty("url")
    private String url;
    @JsonProperty("from_store")
    private Boolean fromStore = false;
    @JsonProperty("message")
    private String message;
    @JsonProperty("forced")
    private Boolean forced = false;

    public Boolean getHasNewer() {
        return hasNewer;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getFromStore() {
        return fromStore;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getForced() {
        return forced;
    }
}
