/*
 * Holds the title, body, link tip, disagree tip and named links of a privacy notice read from
 * JSON. Instances come only from getPrivacyDataFromJson.
 */
package com.xd.sdk.privacy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacyData {

    String title = "";
    String content = "";
    String linkTip = "";
    String disagreeTip = "";
    List<String> linkNames;
    List<String> links;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLinkTip() {
        return linkTip;
    }
    public List<String> getLinkNames() {
        return linkNames;
    }
    public List<String> getLinks() {
        return links;
    }
    public String getDisagreeTip() {
        return disagreeTip;
    }

    /**
     * Requires the keys title, content, linkTip, no_agree_content and links, and each links entry
     * needs name and link. These are appended in step, so linkNames.get(i) pairs with
     * links.get(i). A missing key throws.
     */
    private PrivacyData(JSONObject jsonObject) throws Exception{
        title = jsonObject.getString("title");
        content = jsonObject.getString("content");
        linkTip = jsonObject.getString("linkTip");
        disagreeTip = jsonObject.getString("no_agree_content");

        JSONArray linkArray = jsonObject.getJSONArray("links");
        linkNames = new ArrayList<String>();
        links = new ArrayList<String>();
        for (int i = 0, len = linkArray.length(); i < len; ++i) {
            JSONObject object = linkArray.getJSONObject(i);
            linkNames.add(object.getString("name"));
            links.add(object.getString("link"));
        }
    }

    /**
     * Returns null for null input or for any JSON that makes the constructor throw.
     */
    public static PrivacyData getPrivacyDataFromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                return new PrivacyData(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
