/*
 * Base class for render graph nodes. It holds the output size and an optional offscreen target,
 * the kind used to decide blending, the shared shader cache, a deduplicated list of the nodes it
 * depends on, and a default quad. Subclasses implement draw() and refresh(). realize() wraps the
 * quad into GPU geometry, and unrealize() releases the render target.
 */
package com.duanqu.qupai.render;

import android.opengl.GLES20;

import com.duanqu.qupai.gl.ArrayGeometryData;
import com.duanqu.qupai.gl.RendererImpl;
import com.duanqu.qupai.gl.Sampler;
import com.duanqu.qupai.gl.ShaderCache;
import com.duanqu.qupai.gl.VertexAccessor;

import java.util.ArrayList;
import java.util.List;

public abstract class Node {

    protected Node.OnDataChangedListener _DataChangedListener;


    public void setDataChangedListener(Node.OnDataChangedListener value) {
        this._DataChangedListener = value;
    }

    protected RenderTarget _Target;

    /**
     * Uses the current _OutWidth and _OutHeight, so setSize() must be called first.
     */
    public void createRenderTarget(){
        this._Target = new RenderTargetImpl(this._OutWidth,this._OutHeight);
    }

    public RenderTarget getRenderTarget(){return this._Target;}

    protected int _OutWidth;
    protected int _OutHeight;

    public void setSize(int width, int height) {
        this._OutWidth = width;
        this._OutHeight = height;
    }


    private STATE _State;

    public void setState(STATE value ){
        this._State = value;
    }

    public STATE getState(){return this._State;}
    private Kind _Kind;
    public Node(Kind value){
        this._Kind = value;
    }

    protected ShaderCache _ShaderCache;

    public void setShaderCache(ShaderCache value){
        this._ShaderCache= value;
    }

    protected RendererImpl _Impl = new RendererImpl();

    protected List<Node> _RelyNodes = new ArrayList<>();

    /**
     * Duplicates are skipped because the topological sort uses this list's size as the node's
     * in-degree.
     */
    public void addRelyNode(final Node node){

        if (!this._RelyNodes.contains(node))
            this._RelyNodes.add(node);

    }

    public void clearRelyNode(){

        this._RelyNodes.clear();

    }
    public abstract void draw();
    public abstract void refresh();

    public Kind getKind() {

        return this._Kind;
    }

    public void realize() {

        this._GeometryData = ArrayGeometryData.wrap(this._GeometryDataContent);

    }

    public void unrealize(){
        if(this._Target!=null){
            this._Target.release();
            this._Target = null;
        }
    }

    public enum Kind {
        IO,
        BLEND
    }
    public enum STATE{
        UNREALIZED,
        REALIZED
    }

    interface OnDataChangedListener {

        public void onDataChanged(Node node);
    }
    protected static final String SHADER_BASE_URL = "assets://Qupai/GLESv2/Shader/";

    /**
     * Interleaved layout with a stride of 4 * 4 = 16 bytes, which is 4 floats per vertex; the 2
     * position floats sit at offset 0.
     */
    protected static final VertexAccessor POSITION_ACCESSOR = new VertexAccessor(2,GLES20.GL_FLOAT,4 * 4,0);


    /**
     * The 2 texture coordinate floats sit at byte offset 2 * 4 = 8, right after the position.
     */
    protected static final VertexAccessor TEX_COORD_ACCESSOR = new VertexAccessor(2,GLES20.GL_FLOAT,4 * 4,2 * 4);


    protected ArrayGeometryData _GeometryData;
    /**
     * The first four vertices form a quad over clip space -1..1 with texture coordinates 0..1.
     * Passes that set vertexCount = 4 read only those four.
     */
    private final float[] _GeometryDataContent=new float[]{

            -1, -1,
            0, 0,
            -1, 1,
            0, 1,
            1, -1,
            1, 0,
            1, 1,
            1, 1,
            1, -1,
            1, 0,
            1, 1,
            1, 1,
    };
    /**
     * Nearest filtering with edge clamping for plain texture sampling; LUT_SAMPLER below uses
     * linear filtering instead.
     */
    public static final Sampler TEXTURE_SAMPLER = new Sampler(GLES20.GL_CLAMP_TO_EDGE,GLES20.GL_CLAMP_TO_EDGE,GLES20.GL_NEAREST,GLES20.GL_NEAREST);
    protected static final Sampler LUT_SAMPLER = new Sampler(GLES20.GL_CLAMP_TO_EDGE,GLES20.GL_CLAMP_TO_EDGE,GLES20.GL_LINEAR,GLES20.GL_LINEAR);


}
