/*
 * Answers face-set queries over a list of clips. It loads a face template for each clip on first
 * use and caches it in a wrapper recording the clip's span on the joined timeline. getFaceSet
 * looks for a cached wrapper covering the time, loads one on a miss, and then picks the set in
 * force through FaceToolSets.findFaceSet. The other interface methods return fixed values.
 */
package com.duanqu.qupai.face;

import android.graphics.Matrix;

import com.duanqu.qupai.project.Clip;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸追踪的API实现
 */
public class FacesAnalysis_impl implements FacialAnalysis {


    public static final String TAG = "FacesAnalysis_impl";

    private FaceToolSets _Tools = new FaceToolSets();

    /**
     * Cached wrappers, one per clip loaded so far, each covering a half-open [start, finish)
     * range.
     */
    private List<FacesWrapper> _WrapperList = new ArrayList<FacesWrapper>();

    @Override
    public FaceSet getFaceSet(List<Clip> clips, long timestamp) {
        FacesWrapper tempWrapper = findTemplateWrapper(timestamp);
        if(tempWrapper == null)
        {
            FaceTemplate temp = loadFacialTemplate(timestamp, clips);

            if(temp != null){
                return _Tools.findFaceSet(temp, timestamp);
            }else{
                return null;
            }

        }else if(tempWrapper.faceTemplate == null) {
            // A clip whose template failed to load stays cached with a null template, so later
            // calls return null without reading the file again.
            return null;
        }else {
            return _Tools.findFaceSet(tempWrapper.faceTemplate, timestamp);
        }
    }

    @Override
    public FaceSet getFaceSet(long timestamp) {
        return null;
    }

    @Override
    public Face getFace(long timestamp, int id) {
        return null;
    }

    @Override
    public boolean haveFace(long timestamp, int id, int outofrang) {
        return false;
    }

    @Override
    public boolean finish() {
        return false;
    }

    /**
     * Finds the clip playing at timestamp, reads its template and caches a wrapper for it even
     * when the template is null. Because the loop breaks before adding that clip's duration,
     * time_nano holds the clip's start when the wrapper is built.
     */
    private FaceTemplate loadFacialTemplate(long timestamp, List<Clip> clip){

        FaceTemplate template = null;
        FacesWrapper wrapper = null;
        Clip need_management = null;
        long time_nano = 0;
        for (Clip tmpClip : clip) {

            if(timestamp < time_nano + tmpClip.getDurationNano())
            {
                // The path gains the .faceA suffix here, and readFaceTemplate then appends .facePP
                // to it.
                template = readFacialTemplate(tmpClip.videoFile + FaceToolSets.FACE_ANDROID_SUFFIX);
                need_management = tmpClip;
                break;
            }

            time_nano += tmpClip.getDurationNano();
        }

        if (need_management == null) {
            return null;
        }

        wrapper = new FacesWrapper(need_management.videoFile, time_nano, time_nano + need_management.getDurationNano(), new Matrix());
        wrapper.faceTemplate = template;
        _WrapperList.add(wrapper);
        return template;
    }

    /**
     * Rebuilds the cache with a wrapper for every clip but no template, after which getFaceSet
     * returns null for each of them.
     */
    private void loadFacialTemplate(List<Clip> clip){

        _WrapperList.clear();
        long time_nano = 0;
        FacesWrapper wrapper;

        for (Clip tmpClip : clip) {

            wrapper = new FacesWrapper(tmpClip.videoFile, time_nano, time_nano + tmpClip.getDurationNano(), new Matrix());
            _WrapperList.add(wrapper);
            time_nano += tmpClip.getDurationNano();
        }

    }

    private FacesWrapper findTemplateWrapper(long timestamp){

        if(_WrapperList.size() == 0) return null;

        for (FacesWrapper tmpWrapper : _WrapperList) {

            if( timestamp >= tmpWrapper.startTimeNano &&
                    timestamp < tmpWrapper.finishTimeNano)
            {
                return tmpWrapper;
            }
        }
        return null;
    }

    /**
     * Throws NullPointerException when videofile is null, because equals is called on it.
     */
    private FacesWrapper findTemplateWrapper(String videofile){
        if(_WrapperList.size() == 0) return null;
        for (FacesWrapper tmpWrapper : _WrapperList) {

            if(videofile.equals(tmpWrapper.videoFile))
            {
                return tmpWrapper;
            }
        }
        return null;
    }

    private FaceTemplate readFacialTemplate(String url){
        return _Tools.readFaceTemplate(url);
    }
}
