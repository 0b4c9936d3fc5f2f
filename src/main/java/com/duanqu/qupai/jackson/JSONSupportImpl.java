/*
 * Implements JSONSupport with one Jackson ObjectMapper that is set up once in the constructor. A
 * module teaches the mapper custom readers and writers for android Matrix, File and Guava
 * MediaType, unknown JSON properties are ignored when reading, and output is indented. Every read
 * and write overload passes straight to the mapper, and Jackson and IO errors reach the caller
 * unchanged.
 */
package com.duanqu.qupai.jackson;

import android.graphics.Matrix;

import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.jackson.FileDeserializer;
import com.duanqu.qupai.project.jackson.FileSerializer;
import com.duanqu.qupai.project.jackson.MatrixDeserializer;
import com.duanqu.qupai.project.jackson.MatrixSerializer;
import com.duanqu.qupai.project.jackson.MediaTypeDeserializer;
import com.duanqu.qupai.project.jackson.MediaTypeSerializer;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.net.MediaType;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class JSONSupportImpl extends JSONSupport {

    public JSONSupportImpl() {

        // Each type gets both a serializer and a deserializer, so these values can be written and
        // then read back.
        final SimpleModule module = new SimpleModule("Qupai");

        module.addDeserializer(Matrix.class, new MatrixDeserializer());
        module.addSerializer(Matrix.class, new MatrixSerializer());

        module.addDeserializer(File.class, new FileDeserializer());
        module.addSerializer(File.class, new FileSerializer());

        module.addSerializer(MediaType.class, new MediaTypeSerializer());
        module.addDeserializer(MediaType.class, new MediaTypeDeserializer());

        // Ignoring unknown properties lets JSON that has extra fields still map onto the target
        // class.
        _Mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        _Mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        _Mapper.registerModule(module);
    }

    @Override
    public <T> T readValue(InputStream istream_, Class<? extends T> value_type_)
            throws Exception {

        return _Mapper.readValue(istream_, value_type_);
    }

    @Override
    public <T> T readValue(File fin_, Class<? extends T> value_type_)
            throws Exception {

        return _Mapper.readValue(fin_, value_type_);
    }

    @Override
    public <T> T readValue(String content_, Class<? extends T> value_type_)
            throws Exception {

        return _Mapper.readValue(content_, value_type_);
    }

    @Override
    public <T> void writeValue(OutputStream ostream_, T instance_)
            throws Exception {

        _Mapper.writeValue(ostream_, instance_);
    }

    @Override
    public <T> void writeValue(File fout_, T instance_)
            throws Exception {

        _Mapper.writeValue(fout_, instance_);
    }

    @Override
    public <T> String writeValue(T instance_)
            throws Exception {

        return _Mapper.writeValueAsString(instance_);
    }

    /**
     * Declared last but initialized before the constructor body runs, so the constructor can
     * configure it.
     */
    private final ObjectMapper _Mapper = new ObjectMapper();
}
