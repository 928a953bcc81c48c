package com.ellazo.javabean;

import com.google.gson.Gson;

/**
 * Reads the PBX's JSON into these beans; their field names are the JSON keys.
 */
public class JsonMapper {

    final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
