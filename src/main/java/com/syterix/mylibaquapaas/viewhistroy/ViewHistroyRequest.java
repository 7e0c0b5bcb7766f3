/*
 * Builds query parameters for the two view-history reads and sends both through one shared
 * getList. Each ReqParam turns its builder's values into a JSONObject when it is constructed, so
 * later builder changes do not reach a built param, and checkValid accepts every param. getList
 * calls the overload of request that takes no server address, unlike the search and announcement
 * reads. It does so in the lambda given to async, parses each array element into the caller's
 * ViewHistroyDetail subclass and hands the filled list on through the result mapper.
 */
package com.syterix.mylibaquapaas.viewhistroy;

import com.syterix.mylibaquapaas.AquaPaaSRequest;
import com.syterix.mylibaquapaas.User;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's view history, from the days start_date..end_date (yyyy-MM-dd, both included):
 * GET /aquapaas/rest/view_history/details?smard_card_id=..&start_date=..&end_date=..[&eventtype,
 * potypes, extraaction, view_delete_flag, orderbytime] gives the entries as asked
 * (extraaction "groupbypidandpaid": the latest per movie; orderbytime "desc": newest first);
 * GET /aquapaas/rest/view_history/suspend_list?smard_card_id=..&start_date=..&end_date=.. gives the
 * latest entry per movie, newest first, each with its movie under "vodMovie". smard_card_id is
 * the user's id or name; without it (a user not logged in yet has no id) the history is the
 * requesting user's.
 */
public class ViewHistroyRequest extends AquaPaaSRequest {

    public static class GetViewHistroyDetailListReqParam extends ReqParam {
        private final JSONObject params;

        private GetViewHistroyDetailListReqParam(Builder builder) {
            // Built once here from all eight builder values, with unset ones passed as null.
            params = params("smard_card_id", builder.smard_card_id, "start_date", builder.start_date, "end_date", builder.end_date,
                    "eventtype", builder.eventtype, "potypes", builder.potypes, "extraaction", builder.extraaction,
                    "view_delete_flag", builder.view_delete_flag, "orderbytime", builder.orderbytime);
        }

        @Override
        public boolean checkValid() {
            // No field is required: without smard_card_id the history read is the requesting
            // user's.
            return true;
        }

        public static final class Builder {
            private String smard_card_id;
            private String start_date;
            private String end_date;
            private String eventtype;
            private String potypes;
            private String extraaction;
            private String view_delete_flag;
            private String orderbytime;

            public Builder() {
            }

            public Builder smard_card_id(String val) {
                smard_card_id = val;
                return this;
            }

            public Builder start_date(String val) {
                start_date = val;
                return this;
            }

            public Builder end_date(String val) {
                end_date = val;
                return this;
            }

            public Builder eventtype(String val) {
                eventtype = val;
                return this;
            }

            public Builder potypes(String val) {
                potypes = val;
                return this;
            }

            public Builder extraaction(String val) {
                extraaction = val;
                return this;
            }

            public Builder view_delete_flag(String val) {
                view_delete_flag = val;
                return this;
            }

            public Builder orderbytime(String val) {
                orderbytime = val;
                return this;
            }

            public GetViewHistroyDetailListReqParam build() {
                return new GetViewHistroyDetailListReqParam(this);
            }
        }
    }

    public static class GetVODMovieSuspendListReqParam extends ReqParam {
        private final JSONObject params;

        private GetVODMovieSuspendListReqParam(Builder builder) {
            // Same approach as the details param but limited to three values, because the suspend
            // list takes no ordering or grouping options.
            params = params("smard_card_id", builder.smard_card_id, "start_date", builder.start_date, "end_date", builder.end_date);
        }

        @Override
        public boolean checkValid() {
            return true;
        }

        public static final class Builder {
            private String smard_card_id;
            private String start_date;
            private String end_date;

            public Builder() {
            }

            public Builder smard_card_id(String val) {
                smard_card_id = val;
                return this;
            }

            public Builder start_date(String val) {
                start_date = val;
                return this;
            }

            public Builder end_date(String val) {
                end_date = val;
                return this;
            }

            public GetVODMovieSuspendListReqParam build() {
                return new GetVODMovieSuspendListReqParam(this);
            }
        }
    }

    public static <T extends ViewHistroyDetail> void getViewHistroyDetailList(User user, GetViewHistroyDetailListReqParam param, Class<T> clazz, Callback<ArrayList<T>> callback) {
        // The param is passed twice: whole, for async, and as its prebuilt query, for the request.
        getList(user, param, "/view_history/details", param.params, clazz, callback);
    }

    public static <T extends ViewHistroyDetail> void getVODMovieSuspendList(User user, GetVODMovieSuspendListReqParam param, Class<T> clazz, Callback<ArrayList<T>> callback) {
        getList(user, param, "/view_history/suspend_list", param.params, clazz, callback);
    }

    /**
     * Shared by both reads: path selects the endpoint, params is the query built by the param's
     * constructor, and each array element becomes a fresh clazz instance filled by its setData.
     */
    private static <T extends ViewHistroyDetail> void getList(final User user, ReqParam param, final String path, final JSONObject params, final Class<T> clazz, Callback<ArrayList<T>> callback) {
        // Created before async so the result mapper returns the very list the work lambda filled;
        // when jsonArray gives null, the list is handed on empty.
        final ArrayList<T> list = new ArrayList<T>();
        async(param, callback, () -> {
            XHResult result = request(user, "GET", path, params, null, true);
            JSONArray details = jsonArray(result);
            for (int i = 0; details != null && i < details.length(); i++) {
                T detail = newInstance(clazz);
                // Elements that are not objects reach setData as null, since optJSONObject returns
                // null for them; with suspend_list each detail also builds its vodMovie.
                detail.setData(details.optJSONObject(i));
                list.add(detail);
            }
            return result;
        }, result -> list);
    }
}
