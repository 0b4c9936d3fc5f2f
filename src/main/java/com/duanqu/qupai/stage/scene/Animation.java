package com.duanqu.qupai.stage.scene;

/**
 * An animation attached to an actor through Actor.addAnimation.
 */
public class Animation {
}
