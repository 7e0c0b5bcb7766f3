/*
 * Collects AdvSearchCondition objects through a Builder and writes them in insertion order as a
 * JSON array with one object per condition; for example, two conditions give [{..},{..}].
 */
package com.syterix.mylibaquapaas.search;

import java.util.ArrayList;

import org.json.JSONArray;

/** Conditions that must all hold. Sent as a JSON array of the conditions. */
public class SearchConditionAndGroup {
    private final ArrayList<AdvSearchCondition> conditions;

    private SearchConditionAndGroup(Builder builder) {
        // The builder's own list is kept rather than a copy, so conditions added to the builder
        // after build also show up in this group.
        conditions = builder.conditions;
    }

    JSONArray toJSON() {
        JSONArray json = new JSONArray();
        for (AdvSearchCondition condition : conditions) {
            json.put(condition.toJSON());
        }
        return json;
    }

    public static final class Builder {
        private final ArrayList<AdvSearchCondition> conditions = new ArrayList<AdvSearchCondition>();

        public Builder() {
        }

        public Builder addAdvSearchCondition(AdvSearchCondition val) {
            conditions.add(val);
            return this;
        }

        public SearchConditionAndGroup build() {
            return new SearchConditionAndGroup(this);
        }
    }
}
