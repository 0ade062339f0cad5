package com.lk.base.quote.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UrlParams {
    /**
     * The whole URL is lowercased, so every key and value comes back lowercase. Returns null
     * without a '?'. Anything after a second '?' is dropped.
     */
    static public String extractQuery(String url) {
        String u = url.trim().toLowerCase(Locale.US);
        String[] items = u.split("\\?");

        if (u.length() > 1 && items.length > 1 && items[1] != null) {
            return items[1];
        }

        return null;
    }

    /**
     * Values are not URL-decoded. A key without '=' maps to "". A repeated key keeps its last
     * value.
     */
    static public Map<String, String> parseQueryParams(String url) {
        Map<String, String> results = new HashMap<String, String>();
        String query = extractQuery(url);

        if (query != null) {
            String[] queries = query.split("\\&");

            for (String q : queries) {
                String[] kv = q.split("\\=");

                if (kv.length > 1) {
                    results.put(kv[0], kv[1]);
                } else if (kv[0] != null) {
                    results.put(kv[0], "");
                }
            }
        }

        return results;
    }
}
