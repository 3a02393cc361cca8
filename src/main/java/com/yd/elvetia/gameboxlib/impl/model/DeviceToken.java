package com.yd.elvetia.gameboxlib.impl.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token a host app keeps for a play session: the game id and the device's token.
 */
public class DeviceToken {
    private int gid;
    private String token;

    public void setGid(int gid) {
        this.gid = gid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public static String buildJson(DeviceToken deviceToken) {
        JSONObject json = new JSONObject();
        try {
            json.put("gid", deviceToken.gid);
            json.put("token", deviceToken.token);
        } catch (JSONException e) {
            // keys are never null
        }
        return json.toString();
    }
}
