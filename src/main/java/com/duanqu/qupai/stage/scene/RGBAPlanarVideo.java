/*
 * An actor with a video source path and optional time remapping.
 */
package com.duanqu.qupai.stage.scene;

public class RGBAPlanarVideo extends Actor {
    public String src;
    public TimeRemapper timeRemapper;
}
