/*
 * Sends an intelligent content search and parses each hit into an instance of the caller's
 * VODMovieEx subclass. The parameter object is assembled through its Builder, which defaults the
 * window to hits 0 to 49, and checkValid requires at least one non-empty keyword, title_slot or
 * person_slot. searchContentsIntelligentSync validates the param, turns the or-group into a JSON
 * string for the query, sends the request to the search server of user.aquaPaas and appends the
 * parsed hits to the caller's list.
 */
package com.syterix.mylibaquapaas.search;

import android.text.TextUtils;

import com.syterix.mylibaquapaas.AquaPaaSRequest;
import com.syterix.mylibaquapaas.User;
import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibxhr.XHResult;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Searches the contents, on the search server: GET /aquapaas/rest/search/contents/intelligent
 * ?doc_type=..&missing_field=..&start=..&end=..&properties=..&search_condition=<or-group JSON>
 * [&keyword=..][&title_slot=..][&person_slot=..]. The reply is the window start..end (inclusive)
 * of the hits as a JSON array; the header x-aqua-total-count gives the number of all hits.
 */
public class SearchRequest extends AquaPaaSRequest {

    public static class SearchContentsIntelligentReqParam extends ReqParam {
        private final String doc_type;
        private final String missing_field;
        private final int start;
        private final int end;
        private final String properties;
        /**
         * Goes into the query as its JSON text under search_condition; when null, null is passed
         * for that key.
         */
        private final SearchConditionOrGroup searchConditionOrGroup;
        private final String keyword;
        private final String title_slot;
        private final String person_slot;

        private SearchContentsIntelligentReqParam(Builder builder) {
            doc_type = builder.doc_type;
            missing_field = builder.missing_field;
            start = builder.start;
            end = builder.end;
            properties = builder.properties;
            searchConditionOrGroup = builder.searchConditionOrGroup;
            keyword = builder.keyword;
            title_slot = builder.title_slot;
            person_slot = builder.person_slot;
        }

        /** A keyword, title or person is needed. */
        @Override
        public boolean checkValid() {
            // For example, only person_slot "x" set is valid, but keyword "" with no title or
            // person is not, since an empty string counts as missing.
            return !TextUtils.isEmpty(keyword) || !TextUtils.isEmpty(title_slot) || !TextUtils.isEmpty(person_slot);
        }

        public static final class Builder {
            private String doc_type;
            private String missing_field;
            private int start = 0;
            /**
             * Both bounds are inclusive, so the default window holds 50 hits; to page, set both,
             * for example start 50 and end 99 for the next 50.
             */
            private int end = 49;
            private String properties;
            private SearchConditionOrGroup searchConditionOrGroup;
            private String keyword;
            private String title_slot;
            private String person_slot;

            public Builder() {
            }

            public Builder doc_type(String val) {
                doc_type = val;
                return this;
            }

            /** Only documents without this field. */
            public Builder missing_field(String val) {
                missing_field = val;
                return this;
            }

            public Builder start(int val) {
                start = val;
                return this;
            }

            public Builder end(int val) {
                end = val;
                return this;
            }

            public Builder properties(String val) {
                properties = val;
                return this;
            }

            public Builder searchConditionOrGroup(SearchConditionOrGroup val) {
                searchConditionOrGroup = val;
                return this;
            }

            public Builder keyword(String val) {
                keyword = val;
                return this;
            }

            public Builder title_slot(String val) {
                title_slot = val;
                return this;
            }

            public Builder person_slot(String val) {
                person_slot = val;
                return this;
            }

            public SearchContentsIntelligentReqParam build() {
                return new SearchContentsIntelligentReqParam(this);
            }
        }
    }

    /** Adds the hits to list. */
    public static <T extends VODMovieEx> XHResult searchContentsIntelligentSync(User user, SearchContentsIntelligentReqParam param, Class<T> clazz, ArrayList<T> list, boolean isSync) {
        // A null user or an invalid param fails before any request is made and leaves list
        // untouched.
        if (user == null || !param.checkValid()) {
            return new XHResult(false);
        }
        XHResult result = request(user.aquaPaas, user, user.aquaPaas.searchServerAddress, "GET", "/search/contents/intelligent",
                params("doc_type", param.doc_type, "missing_field", param.missing_field, "start", param.start, "end", param.end,
                        "properties", param.properties,
                        "search_condition", param.searchConditionOrGroup != null ? param.searchConditionOrGroup.toJSON().toString() : null,
                        "keyword", param.keyword, "title_slot", param.title_slot, "person_slot", param.person_slot),
                null, isSync);
        JSONArray hits = jsonArray(result);
        // Hits are appended: list is not cleared here, so reusing one list for several pages
        // collects all of them in order.
        for (int i = 0; hits != null && i < hits.length(); i++) {
            T movie = newInstance(clazz);
            movie.setData(hits.optJSONObject(i));
            list.add(movie);
        }
        return result;
    }
}
