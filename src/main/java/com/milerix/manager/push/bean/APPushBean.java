/*
 * Jackson maps a push's JSON to these fields by their annotated names. It skips unknown keys on
 * reading and leaves out null fields on writing, so the push can round-trip through the
 * notification payload.
 */
package com.milerix.manager.push.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * A received push. It travels as JSON in the notification's payload and back to its dialog.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class APPushBean {

    /**
     * A primitive int, so an absent idPush reads as 0 and is always written, since NON_NULL never
     * drops it.
     */
    @JsonProperty("idPush")
    private int idPush;
    @JsonProperty("message")
    private String message;
    @JsonProperty("url")
    private String url;
    /**
     * Nested object whose alert is the text shown to the user.
     */
    @JsonProperty("aps")
    private APPushApsBean aps;
    /**
     * Extra string pairs; an absent key leaves this null, and it is then left out when written.
     */
    @JsonProperty("datas")
    private HashMap<String, String> datas;

    public int getIdPush() {
        return idPush;
    }

    public void setIdPush(int idPush) {
        this.idPush = idPush;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public APPushApsBean getAps() {
        return aps;
    }

    public void setAps(APPushApsBean aps) {
        this.aps = aps;
    }

    public void setDatas(HashMap<String, String> datas) {
        this.datas = datas;
    }
}
