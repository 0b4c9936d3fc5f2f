package com.duanqu.qupai.stage.scene;

/**
 * How a pass or a video is blended over what is already drawn; written into the scene by name.
 */
public enum MaterialBlendMode {
    /** Source colour is premultiplied by its alpha. */
    ASSOCIATED_ALPHA,
    /** Source colour is straight, not premultiplied. */
    UNASSOCIATED_ALPHA,
    /** Source colour is added to the destination. */
    ADD,
}
