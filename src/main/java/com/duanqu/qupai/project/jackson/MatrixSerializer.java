/*
 * Writes an android.graphics.Matrix as a flat JSON array of nine floats, which MatrixDeserializer
 * reads back.
 */
package com.duanqu.qupai.project.jackson;

import android.graphics.Matrix;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a Matrix as the array of its nine values, in Matrix.getValues order.
 */
public class MatrixSerializer extends StdSerializer<Matrix> {

    public MatrixSerializer() {
        super(Matrix.class);
    }

    @Override
    public void serialize(Matrix value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // getValues fills the array row by row. First come X scale, X skew and X translate, then
        // the same three for Y, then the three perspective values.
        final float[] values = new float[9];
        value.getValues(values);
        gen.writeStartArray(value, values.length);
        for (float v : values) {
            gen.writeNumber(v);
        }
        gen.writeEndArray();
    }
}
