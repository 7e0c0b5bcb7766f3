/*
 * Runs a VOD content search limited to items tagged with the app's root tree navpath.
 * searchVODMovieSync requires at least one of keyword, title slot or person slot. It builds the
 * search with a fixed doc type, property list and tag filter, adds only the non-empty terms, and
 * fills the caller's list. searchVODMovie hands requestList a reflective handle to the overload
 * that takes a Class, which delegates and ignores that class.
 */
package com.syterix.guangmingyingyuan.data;

import android.text.TextUtils;

import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.mylibaquapaas.AquaPaaSRequest;
import com.syterix.mylibaquapaas.User;
import com.syterix.mylibaquapaas.search.AdvSearchCondition;
import com.syterix.mylibaquapaas.search.SearchConditionAndGroup;
import com.syterix.mylibaquapaas.search.SearchConditionOrGroup;
import com.syterix.mylibaquapaas.search.SearchRequest;
import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHResult;

import java.util.ArrayList;

public class SearchVODMovieRequest extends AquaPaaSRequest
{
    private static final Logger Log = Logger.getLogger(SearchVODMovieRequest.class);

    /**
     * start and end form an inclusive window that is passed straight to the search. The defaults
     * 0..49 ask for 50 items.
     */
    public static class SearchVODMovieReqParam extends ReqParam
    {
        private String keyword;
        private String title_slot;
        private String person_slot;
        private int start;//list start index
        private int end;//list end index

        private SearchVODMovieReqParam(Builder builder)
        {
            keyword = builder.keyword;
            title_slot = builder.title_slot;
            person_slot = builder.person_slot;
            start = builder.start;
            end = builder.end;
        }

        @Override
        public boolean checkValid()
        {
            //keyword、title_slot和person_slot至少要指定一项值。
            return !TextUtils.isEmpty(keyword) || !TextUtils.isEmpty(title_slot) || !TextUtils.isEmpty(person_slot);
        }

        public static final class Builder
        {
            private String keyword;
            private String title_slot;
            private String person_slot;
            private int start = 0;//list start index
            private int end = 49;//list end index

            public Builder()
            {
            }

            public Builder(SearchVODMovieReqParam copy)
            {
                this.keyword = copy.keyword;
                this.title_slot = copy.title_slot;
                this.person_slot = copy.person_slot;
                this.start = copy.start;
                this.end = copy.end;
            }

            public Builder keyword(String val)
            {
                keyword = val;
                return this;
            }

            public Builder title_slot(String val)
            {
                title_slot = val;
                return this;
            }

            public Builder person_slot(String val)
            {
                person_slot = val;
                return this;
            }

            public Builder start(int val)
            {
                start = val;
                return this;
            }

            public Builder end(int val)
            {
                end = val;
                return this;
            }

            public SearchVODMovieReqParam build()
            {
                return new SearchVODMovieReqParam(this);
            }
        }
    }

    /**
     * clazz is unused. This signature is the one searchVODMovie looks up by reflection, so its
     * parameter list must stay as it is.
     */
    public static <T> XHResult searchVODMovieSync(User user, SearchVODMovieReqParam requestParam, Class<T> clazz, ArrayList<VODMovieEx> movieList, boolean
        runInMachThread)
    {
        return searchVODMovieSync(user, requestParam, movieList, runInMachThread);
    }

    public static XHResult searchVODMovieSync(User user, SearchVODMovieReqParam requestParam, ArrayList<VODMovieEx> movieList, boolean runInMachThread)
    {
        // Invalid parameters return this failed result without sending any request, and movieList
        // is left untouched.
        XHResult xhResult = new XHResult(false);
        if (requestParam.checkValid())
        {
            // The fixed parts of the query are doc type vod, missing_field bundle_id, the window,
            // the property list, and one AND group inside one OR group. That group requires tags
            // to contain "navpath:" followed by RootTreeName.
            SearchRequest.SearchContentsIntelligentReqParam.Builder builder = new SearchRequest.SearchContentsIntelligentReqParam.Builder().doc_type
                ("vod").missing_field("bundle_id").start(requestParam.start)
                .end(requestParam.end).properties("title,posterboard,packageposterboard,tags,provider_id,provider_asset_id,genre,director,actors,summary_short," +
                    "description,duration,episode_id,entrycount,title_sort_name,title_brief")
                .searchConditionOrGroup(new SearchConditionOrGroup.Builder().addSearchConditionAndGroup(new SearchConditionAndGroup.Builder()
                .addAdvSearchCondition(new AdvSearchCondition.Builder().key("tags").option(AdvSearchCondition.EOption.contain).value
                ("navpath:" + SettingDefaultValue.RootTreeName).build()).build()).build());
            // Empty terms are left out rather than sent as empty values.
            if (!TextUtils.isEmpty(requestParam.keyword))
            {
                builder.keyword(requestParam.keyword);
            }
            if (!TextUtils.isEmpty(requestParam.title_slot))
            {
                builder.title_slot(requestParam.title_slot);
            }
            if (!TextUtils.isEmpty(requestParam.person_slot))
            {
                builder.person_slot(requestParam.person_slot);
            }

            // Results are written into the caller's movieList, and this result tells whether the
            // search succeeded.
            xhResult = SearchRequest.searchContentsIntelligentSync(user, builder.build(), VODMovieEx.class, movieList, runInMachThread);
        }
        return xhResult;
    }

    public static void searchVODMovie(final User user, SearchVODMovieReqParam param, Callback<ArrayList<VODMovieEx>> callBack)
    {
        try
        {
            // If the lookup throws NoSuchMethodException, it is only logged and the callback is
            // never invoked.
            requestList(user, param, VODMovieEx.class, callBack, SearchVODMovieRequest.class.getMethod("searchVODMovieSync", User.class,
                SearchVODMovieReqParam.class, Class.class, ArrayList.class, boolean.class));
        }
        catch (NoSuchMethodException e)
        {
            ConfigureLog4J.printStackTrace(e, Log);
        }
    }
}
