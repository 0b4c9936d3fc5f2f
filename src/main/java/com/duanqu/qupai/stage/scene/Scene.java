/*
 * Top of a scene: canvas size, pixel format, timing fields and the root actor. findActor searches
 * from the root and returns null when no root is set.
 */
package com.duanqu.qupai.stage.scene;

public class Scene {

    static public final String FORMAT_RGBA="rgba";
    static public final String FORMAT_NV12="nv12";

    public String format="nv12";
    public int width;// size of canvas
    public int height; // size of canvas
    public long duration;
    public int timeScale;
    public int timeStep;
    public Actor  root;

    public Actor findActor(String id){
        return this.root==null?null:this.root.findActor(id);
    }

}
