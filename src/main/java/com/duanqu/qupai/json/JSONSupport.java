/*
 * Abstract JSON codec: reads a value of a given class from a stream, file or string, and writes a
 * value to a stream, file or returned string. Every method may throw any Exception.
 */
package com.duanqu.qupai.json;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The JSON interface of QuPai.
 */
public abstract class JSONSupport {
    public abstract <T> T readValue(InputStream istream_, Class<? extends T> value_type_) throws Exception;
    public abstract <T> T readValue(File fin_, Class<? extends T> value_type_) throws Exception;
    public abstract <T> T readValue(String content_, Class<? extends T> value_type_) throws Exception;

    public abstract <T> void writeValue(OutputStream ostream_, T instance_) throws Exception;
    public abstract <T> void writeValue(File fout_, T instance_) throws Exception;
    public abstract <T> String writeValue(T instance_) throws Exception;
}
