package com.tellenix.lumu.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.DateDeserializers;

import java.io.IOException;
import java.util.Date;

/**
 * Reads a date as a string of seconds since the epoch with a fraction, e.g. "1.5" becomes 1500 ms.
 * Digits past milliseconds are rounded off, so a value the serializer wrote reads back exactly.
 */
public class LumuDateDeserializer extends DateDeserializers.DateDeserializer {
    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        String date = jsonParser.getValueAsString();
        double seconds = Double.parseDouble(date);
        long time = Math.round(seconds*1000);
        return new Date(time);
    }
}
