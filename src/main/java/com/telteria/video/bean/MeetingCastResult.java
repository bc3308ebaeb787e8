/*
 * Carries an in-meeting live cast reply: type and status strings, a string-to-string url map and
 * the cast uid. The constructor sets them once and getters only read them back.
 */
package com.telteria.video.bean;

import java.util.Map;

public class MeetingCastResult {


    private String type;
    private String status;
    private Map<String,String> url;

    private String castUid;

    public MeetingCastResult(String type, String status, Map<String,String> url, String castUid) {
        this.type = type;
        this.status = status;
        this.url = url;
        this.castUid = castUid;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public Map<String, String> getUrl() {
        return url;
    }

    public String getCastUid() {
        return castUid;
    }
}
