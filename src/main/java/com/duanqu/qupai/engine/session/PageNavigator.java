/*
 * Base for page navigation hooks: openPage does nothing unless overridden, and an int bit set
 * records which page codes are available, starting empty.
 */
package com.duanqu.qupai.engine.session;

import android.app.Fragment;

public abstract class PageNavigator {


    public void openPage(int pageCode,Fragment fragment,int request_code){

    }
    public static final int PAGE_DOWNLOAD_MUSIC=1;
    public static final int PAGE_DOWNLOAD_MV=2;
    public static final int PAGE_DOWNLOAD_PASTER=3;
    private int _Pages;

    /**
     * Sets bit 1 << code for each code, e.g. addPage(1, 3) makes the set 2 | 8 = 10, after which
     * hasPage(3) sees 10 & 8 = 8 and returns true.
     */
    protected void addPage(int ... page) {
        for (int i : page) {
            _Pages |= (1 << i);
        }
    }

    protected void removePage(int ... page) {
        for (int i : page) {
            _Pages &= ~(1 << i);
        }
    }

    public final boolean hasPage(int page) {
        return (_Pages & (1 << page)) > 0;
    }

}
