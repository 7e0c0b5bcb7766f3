package com.syterix.mylibaquapaas.vod;

import com.syterix.mylibaquapaas.AquaPaas;
import com.syterix.mylibbase.JSONUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * The content of a movie: its play URLs and their bit rates, both ";"-separated lists in the same
 * order, e.g. url "a;b" with Bit_Rate "800000;1200000".
 */
public class ContentEx {
    public String Bit_Rate;
    private String url;

    public ContentEx() {
    }

    /** The URLs, each with serverReplace applied, still joined with ";". */
    public String getUrl(Map<String, String> serverReplace) {
        if (url == null) {
            return null;
        }
        String[] urls = url.split(";", -1);
        for (int i = 0; i < urls.length; i++) {
            urls[i] = AquaPaas.replaceServer(urls[i], serverReplace);
        }
        return String.join(";", urls);
    }

    public void setData(JSONObject json) {
        url = JSONUtils.getString(json, "url", null);
        Bit_Rate = JSONUtils.getString(json, "Bit_Rate", null);
    }
}
