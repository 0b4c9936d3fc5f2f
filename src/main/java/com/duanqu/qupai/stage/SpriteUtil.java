/*
 * Fills text-box, text-line or bitmap sprite descriptors and encodes each as a URI string with
 * SpriteUriCodec; SceneFactory assigns such a string as an ImageView source, so the text is
 * rendered at the requested pixel size.
 */
package com.duanqu.qupai.stage;

import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.asset.ATextSprite;
import com.duanqu.qupai.stage.asset.BitmapSprite;
import com.duanqu.qupai.stage.asset.TextBoxSprite;
import com.duanqu.qupai.stage.asset.TextLineSprite;
import com.duanqu.qupai.stage.resource.SpriteUriCodec;

class SpriteUtil {

    static String encodeTextBox(Text text, String font, int w, int h) {
        TextBoxSprite s = new TextBoxSprite();

        buildSprite(s, text, font, w, h);

        return SpriteUriCodec.encode(s).toString();
    }

    static String encodeTextLine(Text text, String font, int w, int h) {
        TextLineSprite s = new TextLineSprite();
        
        buildSprite(s, text, font, w, h);
        
        return SpriteUriCodec.encode(s).toString();
    }

    static String encodeImage(String src, int w, int h, boolean round) {
        BitmapSprite s = new BitmapSprite();
        s.src = src;
        s.width  = w;
        s.height = h;
        s.round  = round;

        return SpriteUriCodec.encode(s).toString();
    }

    /**
     * Copies size, text, alignment and colours; a non-negative fontId becomes the font family as a
     * decimal string, otherwise the given fallback font is used.
     */
    private static ATextSprite buildSprite(ATextSprite s, Text text, String font, int w, int h) {
        s.width  = w;
        s.height = h;
        s.text   = text.text;
        s.fontFamily = text.fontId >= 0 ? Long.toString(text.fontId) : font;
        s.textAlignment = text.getTextAlignment();
        s.textColor = text.textColor;
        s.textStrokeColor = text.textStrokeColor;

        return s;
    }
}
