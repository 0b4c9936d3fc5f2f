/*
 * Runs a GL render graph built from a node array that the client sorts so that dependencies come
 * first. The first node must be a CameraNode, which receives the input texture, size, crop and
 * texture transform. The inputs must be set before realize, because compile reads them and sizes
 * every node to the crop. compile splits the array at _OutLocation. Nodes before it draw into
 * their own render targets, and the remaining nodes draw into the output frame, with additive
 * blending when any BLEND node exists. A Handler on the realizing thread's looper lets the client
 * trigger a recompile or a node refresh.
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

    private RendererClient _Client;
    private int _PreWidth;
    private int _PreHeight;
    private Rect _Crop;
    private Texture _InputTexture;
    private float[] _TexTransform;
    private Node[] _NodeList;
    private RenderOutput _Output;
    private ShaderCache _Cache;

    public ShaderCache getCache() {
        return _Cache;
    }

    public RendererProcessor(RendererClient client, AssetManager assetManager) {
        _Client = client;
        _Cache = new ShaderCache(assetManager);
    }
    
    @Override
    public void setInputSize(int width, int height, Rect crop) {
        _PreWidth = width;
        _PreHeight = height;
        _Crop = crop;
    }

    @Override
    public void isMirrored(boolean mirrored) {
        // The node array exists only after compile has run, and a first node that is not a
        // CameraNode is rejected.
        if (_NodeList[0] != null && _NodeList[0] instanceof CameraNode) {
            CameraNode cameraNode = (CameraNode) _NodeList[0];
            cameraNode.isMirrored(mirrored);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void setInputTexture(Texture texture) {
        _InputTexture = texture;
    }

    @Override
    public void setInputTransform(float[] mat4) {
        _TexTransform = mat4;
        // Before compile, the matrix is only stored, and compile passes it to the camera node
        // later.
        if (_NodeList != null && _NodeList[0] instanceof CameraNode) {
            ((CameraNode) _NodeList[0]).setTexTransform(_TexTransform);
        }
    }

    @Override
    public void realize() {
        compile();
        // The Handler is bound to the current thread's looper, so compile and refresh messages run
        // on the thread that called realize.
        _Client.setRenderHandler(new Handler(Looper.myLooper(), CALLBACK));
    }

    @Override
    public void unrealize() {
        _Cache.clear();
        // Each node releases its own resources after the shared shader cache is cleared, and
        // removing the handler then stops further messages.
        for (Node node : _NodeList) {
            node.unrealize();
        }
        _Client.setRenderHandler(null);
    }

    @Override
    public void setRenderOutput(RenderOutput output) {
        _Output = output;
    }
    
    @Override
    public synchronized void draw() {
        int node_draw_end = _OutLocation;
        for (int i = 0 ; i < node_draw_end ;++ i) {
            // Each offscreen node binds its own target before drawing, so its result stays in that
            // target for later nodes to read.
            _NodeList[i].getRenderTarget().BindTarget();
            _NodeList[i].draw();
        }

        _Output.beginFrame();
        if(_NeedBlend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20Util.checkGLError();
            // ONE, ONE adds each blend node's output onto what is already in the frame.
            GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE);
            GLES20Util.checkGLError();
        }
        for (int i = node_draw_end ; i < _NodeList.length ;++ i) {
            _NodeList[i].draw();
        }
        if(_NeedBlend){
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20Util.checkGLError();
        }
        _Output.endFrame();
    }


    /**
     * Index of the first node that draws straight into the output, and every earlier node gets a
     * render target.
     */
    private int _OutLocation = 0;
    private boolean _NeedBlend = false;

    private synchronized void compile(){
        _NodeList = _Client.topologicalsort();

        // set input for camera node
        if (_NodeList[0] != null && _NodeList[0] instanceof CameraNode) {
            CameraNode cameraNode = (CameraNode) _NodeList[0];
            cameraNode.setInputTexture(_InputTexture);
            cameraNode.setInputSize      (_PreWidth, _PreHeight, _Crop);
            cameraNode.setTexTransform(_TexTransform);
        } else {
            throw new IllegalArgumentException();
        }
        int size = _NodeList.length;
        int blend_loc = 0;
        int out_loc = 0;
        _NeedBlend = false;
        // Scanning backward leaves blend_loc at the lowest BLEND index and out_loc at the highest
        // non-BLEND index.
        for (int i = size - 1 ; i >= 0 ; -- i){
            if(_NodeList[i].getKind() == Node.Kind.BLEND){
                _NeedBlend = true;
                blend_loc = i;
            }else{
                if(i > out_loc) out_loc = i;
            }
        }

        // With non-BLEND nodes at 0 and 1 and BLEND nodes at 2 and 3, out_loc is 1 and blend_loc
        // is 2, so only node 0 draws offscreen. With no blend and three nodes, the result is 2.
        _OutLocation = (_NeedBlend && blend_loc < out_loc)? blend_loc : out_loc;

        for (int i = 0; i < size; i++) {
            _NodeList[i].setSize(_Crop.width(), _Crop.height());
            _NodeList[i].realize();
            if(i < _OutLocation) {
                _NodeList[i].createRenderTarget();
            }
        }
    }


    private Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_RENDER_VERIFY:
                    compile();
                    break;
                case WHAT_RENDER_DATA_REFRESH:
                    // A refresh message must carry the Node to refresh in msg.obj.
                    Node node = (Node) msg.obj;
                    node.refresh();
                    break;
            }

            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    };

    public static final int WHAT_RENDER_VERIFY       = 1;
    public static final int WHAT_RENDER_DATA_REFRESH = 2;

}
