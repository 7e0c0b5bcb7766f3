package com.syterix.mylibaquapaas.search;

import com.syterix.mylibbase.JSONUtils;

import org.json.JSONObject;

/**
 * One condition of an advanced search: the document's key compared with value by option. Sent as
 * {"key":..,"option":..,"value":..}.
 */
public class AdvSearchCondition {
    public enum EOption {
        /** The key's text, or one of the key's list of texts, contains value. */
        contain
    }

    private final String key;
    private final EOption option;
    private final String value;

    private AdvSearchCondition(Builder builder) {
        key = builder.key;
        option = builder.option;
        value = builder.value;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONUtils.put(json, "key", key);
        JSONUtils.put(json, "option", option != null ? option.toString() : null);
        JSONUtils.put(json, "value", value);
        return json;
    }

    public static final class Builder {
        private String key;
        private EOption option;
        private String value;

        public Builder() {
        }

        public Builder key(String val) {
            key = val;
            return this;
        }

        public Builder option(EOption val) {
            option = val;
            return this;
        }

        public Builder value(String val) {
            value = val;
            return this;
        }

        public AdvSearchCondition build() {
            return new AdvSearchCondition(this);
        }
    }
}
