package com.ai.aif.amber.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * json 数组转 List
 */
public final class JsonToList {

    private JsonToList() {
    }

    /**
     * @param json 形如 [{"k":"v"}] 的 json 数组
     * @return 每个对象一个 Map; json 为空时返回 null
     */
    public static List<Map<String, Object>> jsonTolistKeyMaps(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
    }
}
