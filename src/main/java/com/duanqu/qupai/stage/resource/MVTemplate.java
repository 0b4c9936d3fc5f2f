/*
 * Read from a theme's config.json. validate checks the canvas size and the effect list, lets each
 * effect resolve against the whole list, and then validates each animation, stopping at the first
 * one that fails.
 */
package com.duanqu.qupai.stage.resource;

import android.util.Log;

import java.util.ArrayList;

/**
 * An MV theme: effects that build the scene in list order, with the animations, freezes and
 * filters they name. Sizes in the template are on a width by height canvas.
 */
public class MVTemplate extends Resource {

    private static final String TAG = "MVTemplate";

    public int width;
    public int height;

    /**
     * A config without one of these keys keeps the empty default list, while an explicit null is
     * read as null. validate copes with a null effects list or a null animations list.
     */
    public ArrayList<MVEffect>      effects     = new ArrayList<MVEffect>();
    public ArrayList<MVAnimation>   animations  = new ArrayList<MVAnimation>();
    public ArrayList<MVFreeze>      freeze      = new ArrayList<MVFreeze>();
    public ArrayList<MVFilter>      filters     = new ArrayList<MVFilter>();

    /** Music asset ids the theme goes with, or null. */
    public ArrayList<Integer>       musicId;

    /**
     * Links every effect to its source effects and builds the animation tracks. A template
     * without a canvas size or without effects, or with a bad animation, is rejected.
     */
    @Override
    public boolean validate() {
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "invalid canvas size: " + width + "x" + height);
            return false;
        }
        if (effects == null || effects.isEmpty()) {
            Log.e(TAG, "no effects");
            return false;
        }
        for (MVEffect effect : effects) {
            // Each effect receives the whole list to resolve against, and this happens before any
            // animation is checked.
            effect.resolve(effects);
        }
        if (animations != null) {
            // The first invalid animation ends validation, and later animations are not checked.
            for (MVAnimation animation : animations) {
                if (!animation.validate()) {
                    Log.e(TAG, "invalid animation: " + animation.name);
                    return false;
                }
            }
        }
        return true;
    }
}
