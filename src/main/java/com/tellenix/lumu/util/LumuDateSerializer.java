/*
 * Writes a Date as a string of seconds since the epoch with exactly three decimals, so 1500 ms
 * becomes "1.500". Locale.ENGLISH keeps the decimal separator a dot, which the Double.parseDouble
 * in LumuDateDeserializer needs.
 */
package com.tellenix.lumu.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class LumuDateSerializer extends DateSerializer {
    @Override
    public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonGenerationException {
        double time = date.getTime() / 1000.;
        jsonGenerator.writeString(String.format(Locale.ENGLISH, "%.3f", time));
    }
}
