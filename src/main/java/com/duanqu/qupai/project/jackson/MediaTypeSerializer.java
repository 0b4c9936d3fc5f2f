/*
 * Writes a Guava MediaType as a single JSON string, which MediaTypeDeserializer parses back.
 */
package com.duanqu.qupai.project.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.net.MediaType;

import java.io.IOException;

/**
 * Writes a MediaType as its string form, e.g. "video/*".
 */
public class MediaTypeSerializer extends StdSerializer<MediaType> {

    public MediaTypeSerializer() {
        super(MediaType.class);
    }

    @Override
    public void serialize(MediaType value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // toString keeps any parameters, for example "text/plain; charset=utf-8", so they survive
        // the round trip.
        gen.writeString(value.toString());
    }
}
