/*
 * An actor holding an image path in src, as WaterMark sets it.
 */
package com.duanqu.qupai.stage.scene;

public class ImageView extends Actor {

    public String src;


}
