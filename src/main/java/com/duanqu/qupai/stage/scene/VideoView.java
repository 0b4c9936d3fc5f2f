/*
 * A final actor naming a video source and stream index, with optional blend mode and time
 * remapping.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonInclude;

public final class VideoView extends Actor{

    public String src;
    public int streamIndex;

    @JsonInclude(value= JsonInclude.Include.NON_DEFAULT)
    public MaterialBlendMode blendMode;

    public TimeRemapper timeRemapper;

}
