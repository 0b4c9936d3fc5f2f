/*
 * An actor group that also carries a content width and height.
 */
package com.duanqu.qupai.stage.scene;

public class RGBToYCbCr extends ActorGroup {

    public int contentWidth;
    public int contentHeight;
}
