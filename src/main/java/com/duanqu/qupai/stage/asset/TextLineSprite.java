package com.duanqu.qupai.stage.asset;

/**
 * Text kept on one line and sized to fit its box.
 */
public class TextLineSprite extends ATextSprite {
}
