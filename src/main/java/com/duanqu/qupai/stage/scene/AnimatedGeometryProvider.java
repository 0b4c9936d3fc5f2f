/*
 * Holds per-frame vertex data and frame times as raw byte arrays sized by setLayout; for example,
 * 10 frames of 4 vertices at 16 bytes give 640 vertex bytes and 40 time bytes.
 */
package com.duanqu.qupai.stage.scene;

public class AnimatedGeometryProvider implements GeometryProvider {

    public byte[] arrayData;
    public byte[] timeData;

    public int vertexCount,vertexSize,frameCount;

    public void setLayout(int frameCount,int vertexCount, int vertexSize){
        this.vertexCount=vertexCount;
        this.vertexSize=vertexSize;
        this.frameCount=frameCount;

        timeData=new byte[4*frameCount];
        arrayData=new byte[frameCount*vertexCount*vertexSize];

    }
}
