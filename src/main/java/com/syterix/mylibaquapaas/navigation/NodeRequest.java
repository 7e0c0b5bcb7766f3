/*
 * Builds the query for reading a navigation node and offers the read three ways: the raw reply
 * JSON, a filled NodeEx together with the XHResult, or an asynchronous read into an instance of
 * the caller's NodeEx subclass. GetNodeReqParam is valid once it has a tree name. The asynchronous
 * read goes through the NodeEx overload of getNodeSync, so all three check validity and send the
 * same query from toParams.
 */
package com.syterix.mylibaquapaas.navigation;

import android.text.TextUtils;

import com.syterix.mylibaquapaas.AquaPaaSRequest;
import com.syterix.mylibaquapaas.User;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHResult;

import org.json.JSONObject;

/**
 * Reads a node of a navigation tree: GET /aquapaas/rest/navigation/node?tree_name=..[&node_path=..]
 * [&children=1[&start=..&end=..]], the tree's root node without node_path. The reply is the node's
 * JSON {name, title, metadata, metadata_public, children[]}; start and end choose an inclusive
 * window of the children, and metadata_public.totalCount counts all of them.
 */
public class NodeRequest extends AquaPaaSRequest {
    private static final String PATH = "/navigation/node";

    public static class GetNodeReqParam extends ReqParam {
        private final String tree_name;
        private final String nodePath;
        private final int children;
        /**
         * Integers rather than ints so that an unset window bound is passed as null instead of 0.
         */
        private final Integer start;
        private final Integer end;

        private GetNodeReqParam(Builder builder) {
            tree_name = builder.tree_name;
            nodePath = builder.nodePath;
            children = builder.children;
            start = builder.start;
            end = builder.end;
        }

        @Override
        public boolean checkValid() {
            return !TextUtils.isEmpty(tree_name);
        }

        private JSONObject toParams() {
            // An empty node path and a children count of 0 or less are passed as null, the same as
            // leaving them out of the builder; start and end go as given.
            return params("tree_name", tree_name, "node_path", TextUtils.isEmpty(nodePath) ? null : nodePath,
                    "children", children > 0 ? children : null, "start", start, "end", end);
        }

        public static final class Builder {
            private String tree_name;
            private String nodePath;
            private int children = 0;
            private Integer start = null;
            private Integer end = null;

            public Builder() {
            }

            public Builder tree_name(String val) {
                tree_name = val;
                return this;
            }

            public Builder nodePath(String val) {
                nodePath = val;
                return this;
            }

            /** 1 asks for the node's children too. */
            public Builder children(int val) {
                children = val;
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

            public GetNodeReqParam build() {
                return new GetNodeReqParam(this);
            }
        }
    }

    /** The node's JSON; null when the request fails. */
    public static JSONObject getNodeSync(User user, GetNodeReqParam param, boolean isSync) {
        if (!param.checkValid()) {
            return null;
        }
        // An invalid param returns null without sending anything, so null here means either a bad
        // param or a reply that gave no JSON object.
        return jsonObject(request(user, "GET", PATH, param.toParams(), null, isSync));
    }

    /** Fills node from the reply. */
    public static XHResult getNodeSync(User user, GetNodeReqParam param, NodeEx node, boolean isSync) {
        if (!param.checkValid()) {
            return new XHResult(false);
        }
        XHResult result = request(user, "GET", PATH, param.toParams(), null, isSync);
        JSONObject json = jsonObject(result);
        // node keeps its old fields when the reply has no JSON object; the request's own result is
        // returned either way.
        if (json != null) {
            node.setData(json);
        }
        return result;
    }

    public static <T extends NodeEx> void getNode(final User user, final GetNodeReqParam param, Class<T> clazz, Callback<T> callback) {
        // Made before async so the work lambda can fill it and the result mapper can return the
        // same instance; inside that lambda isSync is passed as true.
        final T node = newInstance(clazz);
        async(param, callback, () -> getNodeSync(user, param, node, true), result -> node);
    }
}
