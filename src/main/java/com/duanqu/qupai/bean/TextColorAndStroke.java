/*
 * Plain holder for a text colour, a stroke colour and a stroke flag.
 */
package com.duanqu.qupai.bean;

public class TextColorAndStroke {
    public boolean isStroke;
    public int color;
    public int strokeColor;
}
