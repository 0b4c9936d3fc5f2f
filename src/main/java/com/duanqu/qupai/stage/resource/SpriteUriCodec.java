/*
 * Round-trips sprites through URIs. encode builds the URI with Uri.Builder, which percent-encodes
 * text and font names, and decode parses it back into a new sprite of the kind named by the
 * authority. Numbers are written with Integer.toString and Boolean.toString and read back with the
 * matching parse calls; the alignment travels by its enum name. Null fields are left out and
 * getQueryParameter returns null for absent keys, so optional fields come back null.
 */
package com.duanqu.qupai.stage.resource;

import android.net.Uri;
import android.text.Layout;

import com.duanqu.qupai.stage.asset.ATextSprite;
import com.duanqu.qupai.stage.asset.BitmapSprite;
import com.duanqu.qupai.stage.asset.TextBoxSprite;
import com.duanqu.qupai.stage.asset.TextLineSprite;

/**
 * Writes a sprite as a "sprite://" URI that a scene uses as an image source, and reads it back
 * for the stage host that draws it. The kind is the host ("textbox", "textline" or "bitmap") and
 * every field is a query parameter; fields that are null are left out.
 */
public final class SpriteUriCodec {

    public static final String SCHEME = "sprite";

    private static final String KIND_TEXT_BOX  = "textbox";
    private static final String KIND_TEXT_LINE = "textline";
    private static final String KIND_BITMAP    = "bitmap";

    public static Uri encode(ATextSprite s) {
        // Any ATextSprite that is not a TextLineSprite is written as a text box, so it always
        // decodes as a TextBoxSprite.
        final Uri.Builder b = new Uri.Builder()
                .scheme(SCHEME)
                .authority(s instanceof TextLineSprite ? KIND_TEXT_LINE : KIND_TEXT_BOX)
                .appendQueryParameter("width", Integer.toString(s.width))
                .appendQueryParameter("height", Integer.toString(s.height))
                .appendQueryParameter("textColor", Integer.toString(s.textColor))
                .appendQueryParameter("textStrokeColor", Integer.toString(s.textStrokeColor));
        if (s.text != null) b.appendQueryParameter("text", s.text);
        if (s.fontFamily != null) b.appendQueryParameter("fontFamily", s.fontFamily);
        // The enum name, e.g. ALIGN_CENTER, is what valueOf reads back in decode.
        if (s.textAlignment != null) b.appendQueryParameter("textAlignment", s.textAlignment.name());
        return b.build();
    }

    public static Uri encode(BitmapSprite s) {
        final Uri.Builder b = new Uri.Builder()
                .scheme(SCHEME)
                .authority(KIND_BITMAP)
                .appendQueryParameter("width", Integer.toString(s.width))
                .appendQueryParameter("height", Integer.toString(s.height))
                .appendQueryParameter("round", Boolean.toString(s.round));
        // round is always written; a null src is left out and decodes back as null.
        if (s.src != null) b.appendQueryParameter("src", s.src);
        return b.build();
    }

    /**
     * The sprite a URI from encode stands for: a TextBoxSprite, TextLineSprite or BitmapSprite.
     * Any other URI gives null.
     */
    public static Object decode(Uri uri) {
        if (!SCHEME.equals(uri.getScheme())) return null;

        final String kind = uri.getAuthority();
        if (KIND_BITMAP.equals(kind)) {
            final BitmapSprite s = new BitmapSprite();
            s.src = uri.getQueryParameter("src");
            // Integer.parseInt throws NumberFormatException when width or height is missing, so a
            // URI must carry every field that encode always writes.
            s.width = Integer.parseInt(uri.getQueryParameter("width"));
            s.height = Integer.parseInt(uri.getQueryParameter("height"));
            // parseBoolean is true only for "true", in any letter case; a missing value reads as
            // false.
            s.round = Boolean.parseBoolean(uri.getQueryParameter("round"));
            return s;
        }

        final ATextSprite s;
        if (KIND_TEXT_BOX.equals(kind)) {
            s = new TextBoxSprite();
        } else if (KIND_TEXT_LINE.equals(kind)) {
            s = new TextLineSprite();
        } else {
            return null;
        }
        s.width = Integer.parseInt(uri.getQueryParameter("width"));
        s.height = Integer.parseInt(uri.getQueryParameter("height"));
        s.textColor = Integer.parseInt(uri.getQueryParameter("textColor"));
        s.textStrokeColor = Integer.parseInt(uri.getQueryParameter("textStrokeColor"));
        // Uri.Builder encoded these values and getQueryParameter decodes them, so spaces or &
        // characters in the text survive the round trip.
        s.text = uri.getQueryParameter("text");
        s.fontFamily = uri.getQueryParameter("fontFamily");
        final String alignment = uri.getQueryParameter("textAlignment");
        // valueOf throws IllegalArgumentException for a name that is not an Alignment constant; a
        // missing parameter means no alignment.
        s.textAlignment = alignment == null ? null : Layout.Alignment.valueOf(alignment);
        return s;
    }
}
