/*
 * Pairs an Android Typeface with a synthetic-bold flag; the shorter constructors default to no
 * fake bold and a null typeface.
 */
package com.duanqu.qupai.stage;

import android.graphics.Typeface;

public class TypefaceConfig {
    public final Typeface typeface;
    public final boolean fakeBold;

    public TypefaceConfig(Typeface _typeface,boolean _fake_bold) {
        typeface = _typeface;
        fakeBold = _fake_bold;
    }
    public TypefaceConfig(Typeface _typeface){
        this(_typeface,false);
    }
    public TypefaceConfig (){
        this(null,false);
    }
}
