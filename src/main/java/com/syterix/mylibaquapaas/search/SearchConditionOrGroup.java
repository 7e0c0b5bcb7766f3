/*
 * Collects SearchConditionAndGroup objects through a Builder and writes them in insertion order as
 * an array of arrays; for example, a group of one condition followed by a group of two gives
 * [[{..}],[{..},{..}]].
 */
package com.syterix.mylibaquapaas.search;

import java.util.ArrayList;

import org.json.JSONArray;

/** Groups of which one must hold. Sent as a JSON array of the groups' arrays. */
public class SearchConditionOrGroup {
    private final ArrayList<SearchConditionAndGroup> groups;

    private SearchConditionOrGroup(Builder builder) {
        // Shares the builder's list, as the and-group does; a group with no entries writes [].
        groups = builder.groups;
    }

    JSONArray toJSON() {
        JSONArray json = new JSONArray();
        for (SearchConditionAndGroup group : groups) {
            json.put(group.toJSON());
        }
        return json;
    }

    public static final class Builder {
        private final ArrayList<SearchConditionAndGroup> groups = new ArrayList<SearchConditionAndGroup>();

        public Builder() {
        }

        public Builder addSearchConditionAndGroup(SearchConditionAndGroup val) {
            groups.add(val);
            return this;
        }

        public SearchConditionOrGroup build() {
            return new SearchConditionOrGroup(this);
        }
    }
}
