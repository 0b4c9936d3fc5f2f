/*
 * Runs the render graph. compile() sorts the client's nodes, requires a CameraNode first, feeds it
 * the input texture, size, crop and transform, then sizes and realizes every node. Nodes before
 * _OutLocation draw into their own offscreen targets. The remaining nodes draw between the
 * output's beginFrame and endFrame, with additive blending when any node is a BLEND node.
 * realize() attaches a handler on the calling thread's looper that recompiles on verify messages
 * and refreshes a node on data-change messages.
 */
package com.duanqu.qupai.render;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.duanqu.qupai.gl.GLES20Util;
import com.duanqu.qupai.gl.ShaderCache;
import com.duanqu.qupai.gl.Texture;

public class RendererProcessor implements Renderer {

    private static final String TAG = "RendererProcessor";
    private Node[] _NodeList;
    private int _PreWidth;
    private int _PreHeight;
    private Rect _Crop;

    private ShaderCache _Cache;

    public ShaderCache getCache() {
        return this._Cache;
    }

    private Texture _InputTexture;
    private RendererProcessor.RenderOutput _Output;
    private RendererClient _Client;
    private float[] _TexTransform;

    public RendererProcessor(final RendererClient client, final AssetManager assetManager) {
        this._Client = client;

        this._Cache = new ShaderCache(assetManager);
    }


    @Override
    public void setInputSize(int width, int height, Rect crop) {
        //todo 更换尺寸的逻辑
        this._PreWidth = width;
        this._PreHeight = height;
        this._Crop = crop;
    }

    @Override
    public void setInputTexture(final Texture texture) {
        this._InputTexture = texture;
    }

    @Override
    public void setInputTransform(float[] mat) {
        this._TexTransform = mat;

        if( this._NodeList != null){

            if(this._NodeList[0] instanceof CameraNode) {

                ((CameraNode)this._NodeList[0]).setTexTransform(this._TexTransform);
            }
        }
    }

    @Override
    public void realize() {

        this.compile();
        // The handler uses the calling thread's looper, so verify and refresh messages are handled
        // on this thread.
        this._Client.setRenderHandler(new Handler(Looper.myLooper(), this.CALLBACK));
    }

    @Override
    public void unrealize() {
        this._Cache.clear();

        for (final Node iter : this._NodeList) {

            iter.unrealize();

        }

        // Without a handler, the client drops refresh and verify messages instead of posting them.
        this._Client.setRenderHandler(null);
    }

    @Override
    public void setRenderOutput(RenderOutput value) {
        this._Output = value;
    }

    @Override
    public synchronized void draw() {


        // Offscreen stage: each earlier node binds its own render target before drawing.
        for (int i = 0; i < this._OutLocation; ++i) {

            this._NodeList[i].getRenderTarget().BindTarget();
            this._NodeList[i].draw();
        }

        this._Output.beginFrame();
        if (this._NeedBlend) {

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20Util.checkGLError();
            // GL_ONE, GL_ONE adds source to destination: a source of 0.3 over 0.5 gives 0.8, and
            // sums are clamped at 1.0.
            GLES20.glBlendFunc(
                    GLES20.GL_ONE,
                    GLES20.GL_ONE
            );
            GLES20Util.checkGLError();
        }

        for (int i = this._OutLocation ; i < this._NodeList.length; ++i) {

            this._NodeList[i].draw();
        }
        if (this._NeedBlend) {
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20Util.checkGLError();
        }

        this._Output.endFrame();
    }


    private int _OutLocation = 0;

    private boolean _NeedBlend = false;


    private synchronized void compile() {

        this._NodeList = this._Client.topologicalsort();

        if (null != this._NodeList[0] && this._NodeList[0] instanceof CameraNode) {

            final CameraNode result = (CameraNode) this._NodeList[0];
            result.setInputTexture(this._InputTexture);
            result.setInputSize(this._PreWidth, this._PreHeight, this._Crop);
            result.setTexTransform(this._TexTransform);

            // 计算绘制到屏幕上的节点
            // 从第一个合成节点向前的第一个节点 需要绘制到屏幕上
            // 如果没有合成节点 需要绘制到屏幕上的节点
            int size = this._NodeList.length;
            int first_blend = 0;
            int first_non_blend = 0;
            this._NeedBlend = false;
            // Walking backwards leaves first_blend at the lowest BLEND index and first_non_blend
            // at the highest non-BLEND index.
            for (int i = size - 1; i >= 0; --i) {
                if (this._NodeList[i].getKind() == Node.Kind.BLEND) {
                    this._NeedBlend = true;
                    first_blend = i;
                } else
                    if (i > first_non_blend) {
                        first_non_blend = i;
                    }

            }

            // Example: Camera, Filter (IO), Overlay (BLEND) gives first_blend 2 and
            // first_non_blend 1, so _OutLocation is 1 and only the camera draws offscreen. Camera,
            // Overlay, Filter gives 1 and 2, so _OutLocation is also 1. A lone camera gives 0 and
            // draws straight to the output.
            this._OutLocation = (this._NeedBlend && first_blend < first_non_blend) ? first_blend : first_non_blend;


            for (int i = 0; i < size; ++i) {


                // Every node gets the crop size as its output size before createRenderTarget reads
                // it.
                this._NodeList[i].setSize(this._Crop.width(), this._Crop.height());

                this._NodeList[i].realize();
                if (i < this._OutLocation) {
                    this._NodeList[i].createRenderTarget();
                }
            }
        } else
            throw new IllegalArgumentException();

    }


    private Handler.Callback CALLBACK = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {


            switch (msg.what) {
                case WHAT_RENDER_VERIFY:
                    compile();
                    break;
                case WHAT_RENDER_DATA_REFRESH:
                    final Node node = (Node) msg.obj;
                    node.refresh();
                    break;
            }
            return false;
        }
    };
    /**
     * Message codes: 1 rebuilds the node graph, and 2 refreshes the node passed as msg.obj.
     */
    public static final int WHAT_RENDER_VERIFY = 0x01;
    public static final int WHAT_RENDER_DATA_REFRESH = WHAT_RENDER_VERIFY + 1;

}
