/*
 * Queries the game catalogue of the new API. Each public method builds a parameter map; query
 * turns the map into an encoded query string, fetches the list signed over the same map, and
 * parses each entry with the old API's parseGameInfo. Any failure gives null. A successful but
 * empty answer gives an empty list, which queryGameInfo then turns into null.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import elvetia.gamebox.HttpClientUtils;
import elvetia.gamebox.ResponseParser;

/**
 * Game catalogue requests of the new server API, signed by HttpClientUtils.fetchSigned.
 */
public class GameRequest {

    /**
     * Same as the full form with no filters, so only page and pageSize are sent.
     */
    public static List<GameInfoInner> queryGameInfos(Context context, int page, int pageSize) {
        return queryGameInfos(context, page, pageSize, null, null, null);
    }

    /**
     * Asks by gid alone and returns the first entry; null covers both a failed request and an
     * empty list.
     */
    public static GameInfoInner queryGameInfo(Context context, int gid) {
        Map<String, Object> params = new HashMap<>();
        params.put("gid", gid);
        List<GameInfoInner> games = query(context, params);
        return games == null || games.isEmpty() ? null : games.get(0);
    }

    /** Filters left empty are not sent. */
    public static List<GameInfoInner> queryGameInfos(Context context, int page, int pageSize,
                                                     String pkgName, String keyword, String gameName) {
        // page and pageSize are always sent; the three filters are added only when non-empty.
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("pageSize", pageSize);
        // TextUtils.isEmpty treats both null and "" as empty, so either one leaves the filter out.
        if (!TextUtils.isEmpty(pkgName)) {
            params.put("pkgName", pkgName);
        }
        if (!TextUtils.isEmpty(keyword)) {
            params.put("keyword", keyword);
        }
        if (!TextUtils.isEmpty(gameName)) {
            params.put("gameName", gameName);
        }
        return query(context, params);
    }

    /**
     * The query string and the signed map come from the same params, so each pair is in both.
     */
    private static List<GameInfoInner> query(Context context, Map<String, Object> params) {
        try {
            StringBuilder query = new StringBuilder();
            // HashMap iteration order is not fixed, so the order of pairs in the query string is
            // not fixed either.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Each value goes through toString, so a null value would throw and the method
                // would return null.
                query.append(HttpClientUtils.encodePair(param.getKey(), param.getValue().toString()));
            }
            ResponseParser.Response response = ResponseParser.parse(HttpClientUtils.fetchSigned(context,
                    ServerUrl.GAME_LIST_URL, query.toString(), params));
            // Any non-zero status returns null rather than an empty list.
            if (response.status != 0) {
                return null;
            }
            // A missing data part or "list" array throws, and the catch below returns null.
            JSONArray list = response.data.getJSONArray("list");
            List<GameInfoInner> games = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                games.add(OldGameRequest.parseGameInfo(list.getJSONObject(i)));
            }
            return games;
        } catch (Exception e) {
            return null;
        }
    }
}
