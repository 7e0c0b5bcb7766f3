package com.syterix.mylibaquapaas.viewhistroy;

import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibbase.JSONUtils;

import org.json.JSONObject;

/**
 * One entry of a user's view history: which movie (provider_id, provider_asset_id, asset_name),
 * by which navigation path (poname), and where viewing stopped (lastviewposition, whole seconds).
 * vodMovie is the movie itself where the reply gives it, else null.
 */
public class ViewHistroyDetail {
    public String asset_name;
    public String provider_id;
    public String provider_asset_id;
    public String lastviewposition;
    public String poname;
    public VODMovieEx vodMovie;

    public ViewHistroyDetail() {
    }

    public void setData(JSONObject json) {
        asset_name = JSONUtils.getString(json, "asset_name", null);
        provider_id = JSONUtils.getString(json, "provider_id", null);
        provider_asset_id = JSONUtils.getString(json, "provider_asset_id", null);
        lastviewposition = JSONUtils.getString(json, "lastviewposition", null);
        poname = JSONUtils.getString(json, "poname", null);
        JSONObject movie = JSONUtils.getJSONObject(json, "vodMovie");
        vodMovie = null;
        if (movie != null) {
            vodMovie = new VODMovieEx();
            vodMovie.setData(movie);
        }
    }
}
