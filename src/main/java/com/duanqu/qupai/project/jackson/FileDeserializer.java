/*
 * Turns a JSON string holding a path into a File, reversing FileSerializer. The path is taken
 * exactly as written, so a relative path stays relative.
 */
package com.duanqu.qupai.project.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.File;
import java.io.IOException;

/**
 * Reads a path string back into a File.
 */
public class FileDeserializer extends StdScalarDeserializer<File> {

    public FileDeserializer() {
        super(File.class);
    }

    @Override
    public File deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return new File(p.getValueAsString());
    }
}
