/*
 * Turns project text and images into PNG files in a project directory and writes a Scene as JSON
 * there. Text goes through one of two reused drawables, _TextBox with an outline or _TextLine
 * without one. The drawable is set up from the Text and a typeface found through the client, drawn
 * into a width-aligned bitmap by getImageAligned and rasterize, and saved by writeBitmap. Images
 * are opened through the client's resolveURI, scaled or cut into a circle, and written with
 * BitmapUtil. The canvas and both drawables are instance state shared by every call, and each
 * write call sets them up again before drawing.
 */
package com.duanqu.qupai.stage.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.SceneWriter;
import com.duanqu.qupai.stage.TypefaceConfig;
import com.duanqu.qupai.stage.scene.Scene;
import com.duanqu.qupai.utils.BitmapUtil;
import com.duanqu.qupai.utils.MathUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

public
class SceneWriterImpl extends SceneWriter {

    private static final String TAG = "Rasterizer";

    private final File   _Dir;
    private final SceneFactoryClientImpl _Client;
    private final ObjectMapper _Mapper;

    /**
     * The output file is the given name inside dir, and _Mapper is the client's shared Jackson
     * mapper.
     */
    public SceneWriterImpl(SceneFactoryClientImpl client, File dir, String name) {
        _Dir = dir;
        _Client = client;
        _Mapper = client.getObjectMapper();
        _OutputFile = new File(_Dir, name);
    }

    private final Canvas _Canvas = new Canvas();

    /**
     * The new ARGB_8888 bitmap starts fully transparent, so only what the drawable paints becomes
     * visible; setBounds also lets an OutlineTextDrawable drop its cached layout when the size
     * changes.
     */
    public Bitmap rasterize(Drawable drawable, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        _Canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, w, h);
        int save_count = _Canvas.save();
        drawable.draw(_Canvas);
        _Canvas.restoreToCount(save_count);
        return bitmap;
    }

    /**
     * The outline grows with text size but never drops below 2: size 60 gives (60 − 42) / 6 = 3,
     * while size 48 gives 1, which is raised to 2.
     */
    private static float getStrokeWidth(float value) {
        return Math.max(2, (value - 42) / 6);
    }

    @Nonnull
    private TypefaceConfig resolveTypeface(long id, String default_name) {
        TypefaceConfig conf = _Client.resolveTypeface(id);

        if (conf != null)
            return conf;

        return _Client.resolveTypeface(default_name);
    }

    private final TextBoxDrawable _TextBox = new TextBoxDrawable();

    @Override
    public String writeText(String name, Text text, String font_name, int w, int h) {

        TypefaceConfig conf = resolveTypeface(text.fontId, font_name);

        _TextBox.setText(text.text);
        _TextBox.setSize(w, h);
        _TextBox.setTypeface(conf.typeface);
        _TextBox.setFillColor(text.textColor);
        _TextBox.setAlignment(text.getTextAlignment());
        _TextBox.setStrokeColor(text.textStrokeColor);
        _TextBox.setStrokeJoin(Paint.Join.ROUND);
        _TextBox.setFakeBoldText(conf.fakeBold);

        // The layout runs before the text size is read below, so the stroke width follows the size
        // that the layout step leaves on the paint; the returned layout is not kept, and draw
        // builds its own.
        _TextBox.layout();

        _TextBox.setStrokeWidth(getStrokeWidth(_TextBox.getTextSize()));

        Bitmap image = getImageAligned(_TextBox, w, h);
        String out = writeBitmap(name, image);
        image.recycle();

        return out;
    }

    private final TextLineDrawable _TextLine = new TextLineDrawable();

    private File _OutputFile;

    @Override
    public String writeTextLine(String name, Text text, String font_name, int w, int h) {

        TypefaceConfig conf = resolveTypeface(text.fontId, font_name);

        _TextLine.setText(text.text);
        _TextLine.setSize(w, h);
        _TextLine.setTypeface(conf.typeface);
        _TextLine.setFillColor(text.textColor);
        _TextLine.setAlignment(text.getTextAlignment());
        // _TextLine is never given a stroke color, so it stays 0 and draw skips the outline pass
        // for text lines.
        _TextLine.setStrokeJoin(Paint.Join.ROUND);
        _TextLine.setFakeBoldText(conf.fakeBold);

        _TextLine.layout();

        _TextLine.setStrokeWidth(getStrokeWidth(_TextBox.getTextSize()));

        Bitmap image = getImageAligned(_TextLine, w, h);
        String out = writeBitmap(name, image);
        image.recycle();

        return out;
    }

    private String writeBitmap(String name, Bitmap image) {
        File f = new File(_Dir, String.format("%s.png", name));
        FileOutputStream fout;
        try {
            fout = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "error writing file", e);
            return null;
        }

        // PNG is lossless, so compress ignores the quality argument of 0.
        boolean succ = image.compress(Bitmap.CompressFormat.PNG, 0, fout);
        try {
            // The stream is closed whether or not compression succeeded, and errors on close do
            // not change the result.
            fout.close();
        } catch (IOException e) {
        }

        return succ ? f.getAbsolutePath() : null;
    }

    // widens to a multiple of 16 and scales the height to keep the aspect ratio
    private Bitmap getImageAligned(Drawable drawable, int w, int h) {
        // If align2 gives 112 for a w of 100, scale is 1.12 and an h of 50 becomes 56; because
        // OutlineTextDrawable scales its logical box onto the bounds, the text is stretched to
        // fill the wider bitmap rather than padded.
        int aligned_w = MathUtil.align2(w, 16);
        float scale = (float)aligned_w / w;
        int aligned_h = Math.round(scale * h);

        return rasterize(drawable, aligned_w, aligned_h);
    }

    @Override
    public String writeImage(String src, String name, int w, int h, boolean round) {

        InputStream istream = _Client.resolveURI(src);

        if (null == istream)
            return null;

        // The input stream is closed right after decoding, and a null bitmap means the data could
        // not be decoded.
        Bitmap bitmap = BitmapFactory.decodeStream(istream);

        try {
            istream.close();
        } catch (IOException e) {
        }

        if (null == bitmap)
            return null;

        Bitmap scaled_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(scaled_bitmap);
        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);

        if (round) {
            // The shader maps the whole source onto w×h, and the circle has radius w/2 at the
            // center, so a 128×128 target gets a circle touching all four edges with transparent
            // corners.
            BitmapShader shader = new BitmapShader(bitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            m.setScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            shader.setLocalMatrix(m);
            p.setShader(shader);

            c.drawCircle(w / 2f, h / 2f, w / 2f, p);
        } else {
            // Without rounding, the source is stretched to exactly w×h, whatever its aspect ratio.
            c.drawBitmap(bitmap, null, new Rect(0, 0, w, h), p);
        }
        bitmap.recycle();

        // Uses the same naming as writeBitmap: the name plus ".png" in the project directory.
        String output_file = _Dir.getAbsolutePath() + "/" + name + ".png";

        boolean succ = BitmapUtil.writeBitmap(output_file,
                scaled_bitmap, Bitmap.CompressFormat.PNG, 0);

        scaled_bitmap.recycle();

        return succ ? output_file : null;
    }

    public boolean writeScene(OutputStream out, Scene scene) {
        try {
            _Mapper.writeValue(out, scene);
        } catch (IOException e) {
            Log.e(TAG, "writeScene", e);
            return false;
        }

        return true;
    }

    public boolean writeScene(File file, Scene scene) {
        try {
            // A path that cannot be opened for writing is logged and reported as false, the same
            // as a failure to serialize.
            if (!writeScene(new FileOutputStream(file), scene)) {
                return false;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "scene write failure", e);
            return false;
        }

        return true;
    }

    public File getOutputFile() {
        if (_OutputFile == null) {
            _OutputFile = new File(_Dir, "scene.json");
        }
        return _OutputFile;
    }

    @Override
    public File writeScene(Scene scene) {
        File out= getOutputFile();
        return writeScene(out, scene) ? out : null;
    }
}
