/*
 * A texture source given by an image path; Jackson builds it from the src property.
 */
package com.duanqu.qupai.stage.scene;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImageTextureProvider implements TextureProvider {

    public String src;

    public ImageTextureProvider(@JsonProperty("src") String src){
        this.src=src;

    }

}
