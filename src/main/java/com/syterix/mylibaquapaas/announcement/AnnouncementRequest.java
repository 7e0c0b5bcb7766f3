/*
 * Fetches a topic's posts and turns each element of the reply into an instance of the caller's
 * Post subclass. A GetPostListParam built through its Builder carries the topic's ext id, and
 * checkValid rejects it when that id is null or empty. getPostList sends the request inside the
 * work lambda given to async and fills a list made beforehand; the second lambda hands that same
 * list on.
 */
package com.syterix.mylibaquapaas.announcement;

import android.text.TextUtils;

import com.syterix.mylibaquapaas.AquaPaaSRequest;
import com.syterix.mylibaquapaas.User;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHResult;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Posts of a topic, on the announcement server: GET /aquapaas/rest/announcement/posts
 * ?topic_ext_id=.. gives the topic's posts, newest first, as a JSON array.
 */
public class AnnouncementRequest extends AquaPaaSRequest {

    public static class GetPostListParam extends ReqParam {
        private final String topic_ext_id;

        private GetPostListParam(Builder builder) {
            topic_ext_id = builder.topic_ext_id;
        }

        @Override
        public boolean checkValid() {
            return !TextUtils.isEmpty(topic_ext_id);
        }

        public static final class Builder {
            private String topic_ext_id;

            public Builder() {
            }

            public Builder topic_ext_id(String val) {
                topic_ext_id = val;
                return this;
            }

            public GetPostListParam build() {
                return new GetPostListParam(this);
            }
        }
    }

    public static <T extends Post> void getPostList(final User user, final GetPostListParam param, final Class<T> clazz, Callback<ArrayList<T>> callback) {
        // Created outside the lambda so the result mapper below can return it once the work lambda
        // has filled it.
        final ArrayList<T> list = new ArrayList<T>();
        async(param, callback, () -> {
            // Without a user there is no user.aquaPaas to take the announcement server address
            // from, so the work ends with a failed result and the list stays empty.
            if (user == null) {
                return new XHResult(false);
            }
            XHResult result = request(user.aquaPaas, user, user.aquaPaas.announcementServerAddress, "GET", "/announcement/posts",
                    params("topic_ext_id", param.topic_ext_id), null, true);
            JSONArray posts = jsonArray(result);
            for (int i = 0; posts != null && i < posts.length(); i++) {
                T post = newInstance(clazz);
                post.setData(posts.optJSONObject(i));
                list.add(post);
            }
            return result;
        }, result -> list);
    }
}
