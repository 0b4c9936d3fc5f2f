/*
 * Reads a media type string into a Guava MediaType, reversing MediaTypeSerializer.
 */
package com.duanqu.qupai.project.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.google.common.net.MediaType;

import java.io.IOException;

/**
 * Parses the string written by MediaTypeSerializer back into a MediaType.
 */
public class MediaTypeDeserializer extends StdScalarDeserializer<MediaType> {

    public MediaTypeDeserializer() {
        super(MediaType.class);
    }

    @Override
    public MediaType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // MediaType.parse rejects a malformed string such as "video" with
        // IllegalArgumentException. Parameters such as "; charset=utf-8" are parsed along with the
        // type.
        return MediaType.parse(p.getValueAsString());
    }
}
