package com.xd.sdklib.helper.utils;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 抽取URL各个参数或锚点集合
 */
public class XDUrlUtil {

    /**
     * @param url 被解析的URL
     * @param key 参数名
     */
    public static String getUrlFragment(String url, String key){
        // Keys are not lowercased here, so the lookup is case-sensitive. Returns null if the key
        // is absent or parsing failed.
        Map<String, String> paramMap = getUrlFragment(false, url);
        return paramMap.get(key);
    }

    /**
     * The raw fragment is split on &, then each pair is decoded and split at its first =, so a
     * value may contain = or an encoded &. A later duplicate key overwrites the earlier value.
     */
    public static Map<String, String> getUrlFragment(boolean keyLowerCase, String url) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Any failure, such as a malformed URI, a missing fragment or a pair without =, stops
        // parsing and returns the pairs read so far.
        try {
            URI uri = new URI(url);
            String fragment = uri.getRawFragment();
            String[] arrSplit = fragment.split("&");
            for (String strSplit : arrSplit) {
                strSplit = new URI("#" + strSplit).getFragment();
                String key = strSplit.substring(0, strSplit.indexOf("="));
                String value = strSplit.substring(strSplit.indexOf("=") + 1);
                if (keyLowerCase) {
                    key = key.toLowerCase();
                }
                map.put(key, value);
            }
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * @param url 被解析的URL
     * @param key 参数名
     */
    public static String getUrlParams(String url, String key){
        Map<String, String> paramMap = getUrlParams(false, url);
        return paramMap.get(key);
    }

    /**
     * Same rules as getUrlFragment, applied to the query string.
     */
    public static Map<String, String> getUrlParams(boolean keyLowerCase, String url) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        try {
            URI uri = new URI(url);
            String query = uri.getRawQuery();
            String[] arrSplit = query.split("&");
            for (String strSplit : arrSplit) {
                strSplit = new URI("?" + strSplit).getQuery();
                String key = strSplit.substring(0, strSplit.indexOf("="));
                String value = strSplit.substring(strSplit.indexOf("=") + 1);
                if (keyLowerCase) {
                    key = key.toLowerCase();
                }
                map.put(key, value);
            }
        } catch (Exception e) {
        }
        return map;
    }
}
