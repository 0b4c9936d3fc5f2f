/*
 * Turns a sprite URI into a new bitmap. The URI is decoded into a sprite; text sprites are laid
 * out and drawn by one of two reused drawables, and image sprites draw a resolver image, scaled or
 * cropped to a circle, into a bitmap of the sprite size. resolveBitmap is synchronized because the
 * drawables hold the state of the draw in progress. Unknown URIs and missing images give null, so
 * StageHost moves on to its next resolver.
 */
package com.duanqu.qupai.stage.android;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;

import com.duanqu.qupai.asset.AssetResolver;
import com.duanqu.qupai.stage.TypefaceConfig;
import com.duanqu.qupai.stage.asset.ATextSprite;
import com.duanqu.qupai.stage.asset.BitmapSprite;
import com.duanqu.qupai.stage.asset.TextLineSprite;
import com.duanqu.qupai.stage.resource.SpriteUriCodec;

/**
 * Draws the images that "sprite://" URIs describe: text boxes and text lines in the typeface the
 * asset resolver gives, and images from the asset resolver scaled to the sprite size. The
 * drawables are reused, so drawing is serialized.
 */
public class BitmapGenerator implements StageHost.BitmapResolver {

    private final AssetResolver _Resolver;

    private final TextBoxDrawable  _TextBox  = new TextBoxDrawable();
    private final TextLineDrawable _TextLine = new TextLineDrawable();

    public BitmapGenerator(AssetResolver resolver) {
        _Resolver = resolver;
    }

    @Override
    public synchronized Bitmap resolveBitmap(String uri) {
        final Object sprite = SpriteUriCodec.decode(Uri.parse(uri));

        // TextLineSprite is tested before ATextSprite because it is a subclass; in the other order
        // every text sprite would get the box drawable.
        if (sprite instanceof TextLineSprite) {
            return drawText(_TextLine, (ATextSprite) sprite);
        }
        if (sprite instanceof ATextSprite) {
            return drawText(_TextBox, (ATextSprite) sprite);
        }
        if (sprite instanceof BitmapSprite) {
            return drawImage((BitmapSprite) sprite);
        }
        return null;
    }

    /**
     * Stroke width grows with the text size and is at least 2, e.g. 3 at size 60.
     */
    private static float getStrokeWidth(float text_size) {
        // Sizes below 54 give less than 2 and are clamped, e.g. size 30 gives -2, which becomes 2.
        // Size 90 gives (90 - 42) / 6 = 8.
        return Math.max(2, (text_size - 42) / 6);
    }

    private Bitmap drawText(OutlineTextDrawable drawable, ATextSprite s) {
        final TypefaceConfig conf = _Resolver.resolveTypeface(s.fontFamily);

        // Null text becomes an empty string, so the drawable always receives a string.
        drawable.setText(s.text == null ? "" : s.text);
        drawable.setSize(s.width, s.height);
        drawable.setTypeface(conf.typeface);
        drawable.setFakeBoldText(conf.fakeBold);
        drawable.setFillColor(s.textColor);
        drawable.setStrokeColor(s.textStrokeColor);
        drawable.setStrokeJoin(Paint.Join.ROUND);
        if (s.textAlignment != null) {
            drawable.setAlignment(s.textAlignment);
        }

        // Layout first: it sets the text size that the stroke width follows.
        drawable.layout();
        drawable.setStrokeWidth(getStrokeWidth(drawable.getTextSize()));

        // Each call returns a new bitmap that the caller owns; only the drawables are shared
        // between calls.
        final Bitmap bitmap = Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, s.width, s.height);
        drawable.draw(canvas);
        return bitmap;
    }

    private Bitmap drawImage(BitmapSprite s) {
        // src goes to the asset resolver rather than to BitmapLoader. A null result makes the
        // whole sprite resolve to null.
        final Bitmap src = _Resolver.resolveBitmap(s.src);
        if (src == null) {
            return null;
        }

        final Bitmap bitmap = Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        if (s.round) {
            // The shader scales the source to the sprite size, e.g. a 200x100 image in a 100x100
            // sprite gets scale 0.5 by 1. A circle of radius 50 at the centre then shows it, and
            // CLAMP repeats edge pixels beyond the image.
            final BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            final Matrix m = new Matrix();
            m.setScale((float) s.width / src.getWidth(), (float) s.height / src.getHeight());
            shader.setLocalMatrix(m);
            paint.setShader(shader);
            canvas.drawCircle(s.width / 2f, s.height / 2f, Math.min(s.width, s.height) / 2f, paint);
        } else {
            // A null source rect draws the whole image stretched to the sprite size, without
            // keeping its aspect ratio.
            canvas.drawBitmap(src, null, new Rect(0, 0, s.width, s.height), paint);
        }
        return bitmap;
    }
}
