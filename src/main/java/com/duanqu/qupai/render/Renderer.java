/*
 * Contract for a renderer fed an input texture, input size, crop and texture transform. It draws
 * frames to a RenderOutput that brackets each frame with beginFrame and endFrame.
 */
package com.duanqu.qupai.render;

import android.graphics.Rect;

import com.duanqu.qupai.gl.Texture;

public interface Renderer {
    public void realize();

    public void unrealize();

    public interface RenderOutput {
        public void beginFrame();

        public void endFrame();
    }

    public void setInputTransform(float[] mat);

    public void setInputSize(int width, int height, Rect crop);

    public void setInputTexture(Texture texture);

    public void setRenderOutput(RenderOutput value);

    public void draw();
}
