/*
 * Reads game catalogue entries from the older "/apps" endpoint with GET query strings, then maps
 * each app JSON object to a GameInfoInner through parseGameInfo. Three query forms are supported:
 * a page of games, one game by id, and games by package name. The two list queries return null
 * when a request or its parsing fails and an empty list when the server sends no apps, so callers
 * can tell failure from an empty result. The single-game query returns null in both cases.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;

import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.ClientIdUtils;
import elvetia.gamebox.HttpClientUtils;

public class OldGameRequest {
    private static final String TAG = "OldGameRequest";

    /**
     * The incoming pageNum is lowered by one before it is sent as "start", so a caller's page 1
     * goes out as start=0.
     */
    public static List<GameInfoInner> queryGameInfos(Context context, int pageNum, int pageSize) {
        ArrayList<GameInfoInner> retList = new ArrayList<GameInfoInner>();
        pageNum = pageNum - 1;
        try {
            StringBuilder query = new StringBuilder();
            query.append("start=").append(pageNum)
                    .append("&limit=").append(pageSize)
                    .append("&cuid=")
                    .append(URLEncoder.encode(ClientIdUtils.getClientId(context)));
            String rsp = HttpClientUtils.fetchWithQuery(context,
                    ServerUrl.OLD_GAME_HOST + "/apps",
                    query.toString());
            JSONObject response = new JSONObject(rsp).optJSONObject("response");
            // getJSONArray throws when "apps" is missing, and a missing "response" throws a
            // NullPointerException; both land in the catch and make the method return null.
            JSONArray appArray = response.getJSONArray("apps");
            if (appArray != null && appArray.length() > 0) {
                for (int i = 0; i < appArray.length(); i++) {
                    JSONObject object = appArray.optJSONObject(i);
                    // optJSONObject yields null for a non-object entry; parseGameInfo then throws
                    // a NullPointerException that its JSONException catch does not take, so the
                    // whole page comes back as null.
                    GameInfoInner gameInfo = parseGameInfo(object);
                    retList.add(gameInfo);
                }
                return retList;
            }
        } catch (Exception e) {
            return null;
        }
        return retList;
    }

    /**
     * Returns only the first app the server lists for the id. Any failure, including a missing
     * "response" or "apps", is swallowed and gives null.
     */
    public static GameInfoInner queryGameInfo(Context context, int gameId) {
        GameInfoInner retInfo = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("appid=").append(gameId)
                    .append("&cuid=")
                    .append(URLEncoder.encode(ClientIdUtils.getClientId(context)));
            String rsp = HttpClientUtils.fetchWithQuery(context,
                    ServerUrl.OLD_GAME_HOST + "/apps",
                    query.toString());
            JSONObject response = new JSONObject(rsp).optJSONObject("response");
            JSONArray appArray = response.getJSONArray("apps");
            if (appArray != null && appArray.length() > 0) {
                JSONObject object = appArray.getJSONObject(0);
                retInfo = parseGameInfo(object);
            }
        } catch (Exception e) {
            // no op
        }
        return retInfo;
    }

    /**
     * The package name is appended as is while only cuid is URL-encoded, so the name must contain
     * no characters that need escaping. The "status=0" filter is always sent.
     */
    public static List<GameInfoInner> queryGameInfo(Context context, String pkgName) {
        ArrayList<GameInfoInner> retList = new ArrayList<GameInfoInner>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("pkgname=").append(pkgName)
                    .append("&status=0")
                    .append("&cuid=")
                    .append(URLEncoder.encode(ClientIdUtils.getClientId(context)));
            String rsp = HttpClientUtils.fetchWithQuery(context,
                    ServerUrl.OLD_GAME_HOST + "/apps",
                    query.toString());
            JSONObject response = new JSONObject(rsp).optJSONObject("response");
            JSONArray appArray = response.getJSONArray("apps");
            if (appArray != null && appArray.length() > 0) {
                for (int i = 0; i < appArray.length(); i++) {
                    JSONObject object = appArray.optJSONObject(i);
                    GameInfoInner gameInfo = parseGameInfo(object);
                    retList.add(gameInfo);
                }
                return retList;
            }
        } catch (Exception e) {
            return null;
        }
        return retList;
    }

    /**
     * Field values the server leaves out get the opt defaults: "" for strings and 0 for numbers.
     * Snapshot urls are set only when "appCarousel" holds at least one entry. A JSONException
     * while reading them returns the object with the other fields already filled.
     */
    static GameInfoInner parseGameInfo(JSONObject object) {
        GameInfoInner retInfo = new GameInfoInner();
        try {
            retInfo.setGid(object.optInt("id"));
            retInfo.setPkgName(object.optString("pkgName"));
            retInfo.setName(object.optString("name"));
            retInfo.setSize(object.optInt("size"));
            retInfo.setIconUrl(object.optString("logo"));
            retInfo.setBannerUrl(object.optString("banner"));
            retInfo.setDescription(object.optString("intro"));
            retInfo.setDownloadUrl(object.optString("downloadUrl"));
            retInfo.setPlayCount(object.optInt("launchCount"));
            retInfo.setTotalTime(object.optInt("totalTime"));
            retInfo.setUsedTime(object.optInt("usedTime"));
            retInfo.setDemoPkgName(object.optString("demoPkgName"));
            JSONArray snapshots = object.optJSONArray("appCarousel");
            if (snapshots != null && snapshots.length() > 0) {
                ArrayList<String> urlList = new ArrayList<String>();
                for (int j = 0; j < snapshots.length(); j++) {
                    String url = snapshots.getString(j);
                    urlList.add(url);
                }
                retInfo.setSnapshotUrl(urlList);
            }
        } catch (JSONException e) {
            // no op
        }
        return retInfo;
    }
}
