/*
 * Default UI feature switches: importer, editor, guide and skin beautifier are on, and flashlight
 * is off. There are no gallery titles and no theme.
 */
package com.duanqu.qupai.engine.session;

import android.view.ContextThemeWrapper;

import java.util.Collections;
import java.util.Map;

public class UISettings {

    public final Map<String, Integer> getGalleryDirTitles() {

        return Collections.emptyMap();
    }

    private int getTheme() {

        return 0;
    }

    public final void applyTheme(ContextThemeWrapper context) {
        int theme = getTheme();
        // A theme id of 0 means no theme, and the context keeps its current one.
        if(theme != 0) {
            context.setTheme(theme);
        }
    }

    public boolean hasImporter() {
        return true;
    }

    public boolean hasEditor() {
        return true;
    }

    public boolean hasGuide() {
        return true;
    }

    /**
     * 闪光灯
     */
    public boolean hasFlashLight() {
        return false;
    }

    /**
     * 美颜
     */
    public boolean hasSkinBeautifer() {
        return true;
    }

}
