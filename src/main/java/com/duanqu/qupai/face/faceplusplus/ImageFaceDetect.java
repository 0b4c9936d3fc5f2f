package com.duanqu.qupai.face.faceplusplus;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.face.Face;
import com.duanqu.qupai.face.FaceSet;
import com.duanqu.qupai.face.FaceTemplate;
import com.duanqu.qupai.face.PositionInfo;

/**
 * Detection for a single image: timeNano is ignored and only the first face set of the image's
 * template is used.
 */
public class ImageFaceDetect extends FaceDetect {
    ImageFaceDetectTask task;
    FaceTemplate faceTemplate;
    String imagePath;

    public ImageFaceDetect(ImageFaceDetectTask task,String imagePath){
        this.task =task;
        this.imagePath=imagePath;
    }

    /**
     * judge if there is any face in the image's face template.
     */
    @Override
    public boolean haveFace(long timeNano) {
        // With no task, every query reports no face, even if a template file exists.
        if(task == null)
            return false;
        if(faceTemplate==null){
            faceTemplate = _Tools.readFaceTemplate(imagePath);
        }
        if (faceTemplate!=null) {
            return faceTemplate.faceset!=null && faceTemplate.faceset.size()>0;
        } else {
            return false;
        }
    }

    /**
     * get duotu position vectors of the biggest face in the image's face template.
     */
    @Override
    public PositionInfo getBigFace(DynamicImage img, long timeNano) {
        if(task == null)
            return null;
        PositionInfo ret = null;
        if(faceTemplate==null){
            faceTemplate=_Tools.readFaceTemplate(imagePath);
        }
        Face face=null;
        // Only the first face set is used; an empty or null entry means no face.
        if ( faceTemplate != null && faceTemplate.faceset!=null && faceTemplate.faceset.size()>0 && faceTemplate.faceset.get(0)!=null) {
            face=faceTemplate.faceset.get(0).findBigFace();
            if(face==null){
                return null;
            }
            // The position is sized from the face's own width and height, and its id is copied so
            // later getFace calls can find the same face.
            ret = _Tools.getDongTuPositionInfo(img, face.keyPoint);
            ret.videoHeight = face.height;
            ret.videoWidth = face.width;
            ret.id = face.id;
        }else{
            return null;
        }

        return ret;
    }

    /**
     * get single position vector of specific id in the image's face template.
     */
    @Override
    public PositionInfo getFace(DynamicImage img, int id, long timeNano) {
        if(task == null)
            return null;
        PositionInfo ret = null;
        if(faceTemplate==null){
            faceTemplate=_Tools.readFaceTemplate(imagePath);
        }
        Face face=null;
        if(faceTemplate!=null && faceTemplate.faceset!=null  && faceTemplate.faceset.size()>0 && faceTemplate.faceset.get(0)!=null){
            face=faceTemplate.faceset.get(0).findFaceByID(id);
            if(face==null){
                return null;
            }
            ret= _Tools.getDongTuPositionInfo(img,face.keyPoint);
            ret.videoHeight = face.height;
            ret.videoWidth = face.width;
            ret.id = face.id;
        }else{
            return null;
        }
        return ret;
    }

    /**
     * return the first faceset of the image's face template, if there is any face.
     */
    @Override
    public FaceSet getFrontFaceSet(long timenano) {
        // haveFace has already loaded the template and found it non-empty, so the read below finds
        // the template cached.
        if(haveFace(timenano)){
            if(faceTemplate==null){
                faceTemplate=_Tools.readFaceTemplate(imagePath);
            }
            if(faceTemplate!=null){
                return faceTemplate.faceset.get(0);
            }else{
                return null;
            }
        }else{
            return null;
        }
    }
}
