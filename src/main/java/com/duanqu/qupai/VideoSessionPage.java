/*
 * Lets VideoActivity ask the page in view_root which UI mode it shows.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.project.UIMode;

public interface VideoSessionPage {
    UIMode getPageMode();
}
