package com.duanqu.qupai.stage.asset;

/**
 * Text wrapped into lines and sized to fill its box.
 */
public class TextBoxSprite extends ATextSprite {
}
