package com.duanqu.qupai.stage.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class WaterMark {
    public final static String TAG="WaterMark";

    // video frame　size
    private int _VideoWidth=480;
    private int _VideoHeight=480;

    // default margin
    private int _MarginWidth=14;
    private int _MarginHeight=14;

    // file path
    private String _Path;

    // picture size
    private int _PictureWidth,_PictureHeight;

    // watermark corner
    private int _Position=RIGHTTOP;

    private Context _Context;


    private final static int RIGHTTOP=1;
    private final static int RIGHTBOTTOM=2;


    public WaterMark(String path,int position,Context context){
        this._Context=context;

        setFilePath(path);

        // Any value other than 2 is treated as top right by getTransform.
        setPosition(position);

        // Must run after setFilePath, since it may set the path to null, which makes wrap return
        // its argument unchanged.
        getPictureSize();
    }

    private void setFilePath(String path){
        this._Path=path;
    }


    /**
     * position
     *  1 - RIGHT_TOP
     *  2 - RIGHT_BOTTOM
     */
    private void setPosition(int position) {
        this._Position=position;
    }

    public ActorGroup wrap(ActorGroup actor){

        if (this._Path==null)
            return actor;

        ActorGroup g=new ActorGroup();
        g.width=actor.width;
        g.height=actor.height;
        g.addChild(actor);


        ImageView image=new ImageView();
        image.src=this._Path;
        image.width=this._PictureWidth;
        image.height=this._PictureHeight;
        image.transform=getTransform();


        g.addChild(image);


        return g;
    }

    /**
     * Example with a 100x50 image: left = 480-100-14 = 366, and top = 14 for top right or
     * 480-50-14 = 416 for bottom right. getValues yields nine floats row by row, with the offsets
     * at indices 2 and 5.
     */
    private float[] getTransform(){


        int top;


        if(_Position==RIGHTBOTTOM){
            top=_VideoHeight-_PictureHeight-_MarginHeight;
        }else {
            top= _MarginHeight;
        }

        int left=_VideoWidth-_PictureWidth-_MarginWidth;

        Matrix m=new Matrix();

        m.setTranslate(left,top);

        float[] res=new float[9];

        m.getValues(res);

        return res;
    }


    private void getPictureSize(){

        BitmapFactory.Options options=new BitmapFactory.Options();

        // Only the dimensions are read into options; no pixel data is decoded.
        options.inJustDecodeBounds=true;

        if(_Path.startsWith("file://")) {
            try {
                BitmapFactory.decodeFile(_Path.substring(7), options);
            }catch (Exception e){
                _Path=null;
            }

        }
        else if(_Path.startsWith("assets://")){
            String path=_Path.substring(9);
            AssetManager manager=_Context.getAssets();
            try{
                InputStream is=manager.open(path);
                BitmapFactory.decodeStream(is , null, options);
            } catch (IOException e) {
                _Path=null;
            }
        }else {
            _Path=null;
        }

        this._PictureWidth=options.outWidth;
        this._PictureHeight=options.outHeight;


    }
}
