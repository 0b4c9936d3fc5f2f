/*
 * Answers face-set queries for a project-wide time by finding the clip whose span covers it and
 * reading that clip's template. Each loaded clip span is cached as a FacesWrapper, so later times
 * in the same clip skip the file read. getFaceSet(clips, t) is the only query that does work; the
 * FacialAnalysis overrides return fixed null or false.
 */
package com.duanqu.qupai.face;

import android.graphics.Matrix;

import com.duanqu.qupai.project.Clip;

import java.util.ArrayList;
import java.util.List;

public class FacesAnalysis_impl implements FacialAnalysis {
    public static final String TAG = "FacesAnalysis_impl";

    public FacesAnalysis_impl() {

    }

    /**
     * Used to read templates and to pick the sample in effect at a time.
     */
    private FaceToolSets _Tools = new FaceToolSets();
    /**
     * Cache of clip spans, appended by loadFacialTemplate(long, List) and cleared only by
     * loadFacialTemplate(List).
     */
    private List<FacesWrapper> _WrapperList = new ArrayList<FacesWrapper>();
    public FaceSet getFaceSet(List<Clip> clips, long timestamp){

        // A cache hit whose template is null returns null without reading the file again, so a
        // clip whose template was missing on first lookup keeps answering null.
        FacesWrapper wrapper = findTemplateWrapper(timestamp);

        if (wrapper == null) {

            FaceTemplate temp = loadFacialTemplate(timestamp, clips);

            // findFaceSet clamps times outside the template's samples to its first or last set.
            if (temp != null)
                return _Tools.findFaceSet(temp, timestamp);
            else
                return null;
        }else{

            if(wrapper.faceTemplate == null){
                return null;
            }else{
                return _Tools.findFaceSet(wrapper.faceTemplate, timestamp);
            }
        }

    }

    /**
     * These interface methods do no lookup and return fixed values.
     */
    @Override
    public FaceSet getFaceSet(long timestamp) {
        return null;
    }

    @Override
    public Face getFace(long timestamp,int layerid) {
        return null;
    }

    @Override
    public boolean haveFace(long timestamp, int id, int range) {
        return false;
    }

    @Override
    public boolean finish() {
        return false;
    }

    /**
     * Reads "<video>.faceA" through readFaceTemplate, which appends ".facePP", so the file opened
     * is "<video>.faceA.facePP". A time past the total length leaves needClip null and returns
     * null without caching a wrapper.
     */
    private FaceTemplate loadFacialTemplate(long timenano, List<Clip> clips) {
        long nanotime = 0;
        FaceTemplate faceTemplate = null;
        Clip needClip = null;
        for (Clip clip : clips) {
            if (timenano < nanotime + clip.getDurationNano()) {

                faceTemplate = readFacialTemplate(clip.src + FaceToolSets.FACE_ANDROID_SUFFIX);
                needClip = clip;
                break;
            } else {
                nanotime += clip.getDurationNano();

            }
        }
        if (needClip == null) {
            return null;
        }
        // nanotime is the clip's start here because the loop broke before adding its duration. The
        // wrapper, keyed by clip.src, is cached even when faceTemplate is null.
        FacesWrapper fv = new FacesWrapper(needClip.src, nanotime, nanotime + needClip.getDurationNano(), new Matrix());
        fv.faceTemplate = faceTemplate;


        _WrapperList.add(fv);
        return faceTemplate;
    }

    /**
     * Rebuilds the cache with one wrapper per clip across the timeline but assigns no
     * faceTemplate.
     */
    private void loadFacialTemplate(List<Clip> clips) {
        _WrapperList.clear();
        long nanotime = 0;
        for (Clip clip : clips) {
            FacesWrapper fv = new FacesWrapper(clip.src, nanotime, nanotime + clip.getDurationNano(), new Matrix());
            _WrapperList.add(fv);

            nanotime += clip.getDurationNano();
        }
    }

    /**
     * Half-open match: a time equal to a span's finish belongs to the next wrapper.
     */
    private FacesWrapper findTemplateWrapper(long timenano) {

        if (_WrapperList.size() == 0) {
            return null;
        }

        for (FacesWrapper wrapper : _WrapperList) {

            if (timenano >= wrapper.startTimeNano && timenano < wrapper.finishTimeNano) {
                return wrapper;
            }
        }
        return null;

    }

    /**
     * equals is called on the argument, so videofile must be non-null, while a null wrapper path
     * simply fails to match.
     */
    private FacesWrapper findTemplateWrapper(String videofile) {

        if (_WrapperList.size() == 0) {
            return null;
        }

        for (FacesWrapper wrapper : _WrapperList) {

            if (videofile.equals(wrapper.videoFile)) {
                return wrapper;
            }
        }
        return null;

    }

    private FaceTemplate readFacialTemplate(String url) {
        return _Tools.readFaceTemplate(url);
    }


}
