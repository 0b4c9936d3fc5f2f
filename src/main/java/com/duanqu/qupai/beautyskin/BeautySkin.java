/*
 * Switches a beauty-skin effect on or off and sets its integer degree.
 */
package com.duanqu.qupai.beautyskin;

public interface BeautySkin {
    void enableBeautySkin(boolean enable);
    boolean isBeautySkinEnabled ();
    void setBeautySkinDegree(int degree);
    int getBeautySkinDegree();
}
