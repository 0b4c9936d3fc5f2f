/*
 * A named render target with a size; the no-argument constructor names it after its identity hash
 * in hex.
 */
package com.duanqu.qupai.stage.scene;

public class ShaderLayer {

    public String name;
    public int width,height;


    public ShaderLayer(String name) {
        this.name = name;
    }

    public ShaderLayer() {
        this.name = Long.toHexString(System.identityHashCode(this));
    }

}
