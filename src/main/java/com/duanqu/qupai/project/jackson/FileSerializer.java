/*
 * Writes a File as the path string it was built from, not an absolute or canonical path, so
 * FileDeserializer rebuilds an equal File from it.
 */
package com.duanqu.qupai.project.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.File;
import java.io.IOException;

/**
 * Writes a File as its path string.
 */
public class FileSerializer extends StdSerializer<File> {

    public FileSerializer() {
        super(File.class);
    }

    @Override
    public void serialize(File value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(value.getPath());
    }
}
