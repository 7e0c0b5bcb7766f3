/*
 * Builds the parameters for two VOD queries and runs them, turning each element of the JSON array
 * in the reply into an instance of a caller-given class. Each param class is made through its
 * Builder and checked with checkValid. Its fields go to request as query parameters, and the reply
 * is read with jsonArray. Each element then gets an instance from newInstance, filled by setData.
 * The two callback methods hand async a task and a mapper, and the mapper returns the list that
 * the task filled.
 */
package com.syterix.mylibaquapaas.vod;

import android.text.TextUtils;

import com.syterix.mylibaquapaas.AquaPaaSRequest;
import com.syterix.mylibaquapaas.User;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHResult;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * VOD movies: GET /aquapaas/rest/vod/movies?ids=P_A,P_B&properties=title,... gives a JSON array
 * of the movies found (doc_id, doc_type, id and the properties asked for); GET
 * /aquapaas/rest/vod/contents?provider_id=..&provider_asset_id=.. gives the movie's contents
 * [{url, Bit_Rate}].
 */
public class VODMovieRequest extends AquaPaaSRequest {

    public static class GetVODMovieByIdsParam extends ReqParam {
        private final String ids;
        private final String properties;

        private GetVODMovieByIdsParam(Builder builder) {
            ids = builder.ids;
            properties = builder.properties;
        }

        @Override
        public boolean checkValid() {
            // Only ids is required; properties may stay null and is still passed to params.
            return !TextUtils.isEmpty(ids);
        }

        public static final class Builder {
            private String ids;
            private String properties;

            public Builder() {
            }

            /** doc_ids (provider_id + "_" + provider_asset_id) joined with ",". */
            public Builder ids(String val) {
                ids = val;
                return this;
            }

            /** The properties to give, joined with ","; all without. */
            public Builder properties(String val) {
                properties = val;
                return this;
            }

            public GetVODMovieByIdsParam build() {
                return new GetVODMovieByIdsParam(this);
            }
        }
    }

    public static class GetAssetContentURLs extends ReqParam {
        private final String provider_id;
        private final String provider_asset_id;

        private GetAssetContentURLs(Builder builder) {
            provider_id = builder.provider_id;
            provider_asset_id = builder.provider_asset_id;
        }

        @Override
        public boolean checkValid() {
            // Both ids are needed to name one asset, so either one empty or null fails the check.
            return !TextUtils.isEmpty(provider_id) && !TextUtils.isEmpty(provider_asset_id);
        }

        public static final class Builder {
            private String provider_id;
            private String provider_asset_id;

            public Builder() {
            }

            public Builder provider_id(String val) {
                provider_id = val;
                return this;
            }

            public Builder provider_asset_id(String val) {
                provider_asset_id = val;
                return this;
            }

            public GetAssetContentURLs build() {
                return new GetAssetContentURLs(this);
            }
        }
    }

    /** Adds the movies found to list. */
    public static <T extends VODMovieEx> XHResult getVODMovieByIdsSync(User user, GetVODMovieByIdsParam param, Class<T> clazz, ArrayList<T> list, boolean isSync) {
        // An invalid param gives a failed result without any request, and list is left as it was.
        if (!param.checkValid()) {
            return new XHResult(false);
        }
        // isSync is handed straight to request; the asynchronous wrapper always passes true.
        XHResult result = request(user, "GET", "/vod/movies", params("ids", param.ids, "properties", param.properties), null, isSync);
        JSONArray movies = jsonArray(result);
        // A null array ends the loop at once, so list gains nothing. Found movies are appended
        // after whatever list already held.
        for (int i = 0; movies != null && i < movies.length(); i++) {
            T movie = newInstance(clazz);
            // optJSONObject gives null for an element that is not an object, so setData can
            // receive null.
            movie.setData(movies.optJSONObject(i));
            list.add(movie);
        }
        return result;
    }

    public static <T extends VODMovieEx> void getVODMovieByIds(final User user, final GetVODMovieByIdsParam param, final Class<T> clazz, Callback<ArrayList<T>> callback) {
        // A fresh list for each call, shared by both lambdas: the task fills it, and the mapper
        // gives that same list to the callback whatever result holds.
        final ArrayList<T> list = new ArrayList<T>();
        async(param, callback, () -> getVODMovieByIdsSync(user, param, clazz, list, true), result -> list);
    }

    public static <T extends ContentEx> void getAssetContentURLs(final User user, final GetAssetContentURLs param, final Class<T> clazz, Callback<ArrayList<T>> callback) {
        final ArrayList<T> list = new ArrayList<T>();
        // The task follows the same steps as getVODMovieByIdsSync inline: request, read the array,
        // then one instance of clazz per element, appended in reply order.
        async(param, callback, () -> {
            XHResult result = request(user, "GET", "/vod/contents",
                    params("provider_id", param.provider_id, "provider_asset_id", param.provider_asset_id), null, true);
            JSONArray contents = jsonArray(result);
            for (int i = 0; contents != null && i < contents.length(); i++) {
                T content = newInstance(clazz);
                content.setData(contents.optJSONObject(i));
                list.add(content);
            }
            return result;
        }, result -> list);
    }
}
