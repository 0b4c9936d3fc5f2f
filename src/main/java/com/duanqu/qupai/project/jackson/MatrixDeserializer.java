/*
 * Restores an android.graphics.Matrix from the nine-number JSON array that MatrixSerializer
 * writes.
 */
package com.duanqu.qupai.project.jackson;

import android.graphics.Matrix;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Reads the nine values written by MatrixSerializer back into a Matrix.
 */
public class MatrixDeserializer extends StdDeserializer<Matrix> {

    public MatrixDeserializer() {
        super(Matrix.class);
    }

    @Override
    public Matrix deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // The array is read with the context's own float[] deserializer. It is then copied into a
        // new identity Matrix in getValues order.
        final float[] values = ctxt.readValue(p, float[].class);
        final Matrix m = new Matrix();
        m.setValues(values);
        return m;
    }
}
