package com.calrelix.pekallandroidutility.utility;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtils {

    /**
     * Parses pJson into a pClass object; null when the text is not JSON of that shape.
     */
    public static <T> T jsonDeserializer(String pJson, Class<T> pClass) {
        try {
            return new Gson().fromJson(pJson, pClass);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
