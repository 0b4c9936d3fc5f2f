/*
 * Holds the settings a video session is created with, assembled through the nested Builder. The
 * Builder's fields start with defaults (importer and editor page on, an 8-second duration limit, a
 * 2,000,000 bitrate, camera facing 0, beauty progress 80, beauty skin off), and each setter
 * returns the Builder so calls can be chained. build() hands the Builder to the protected
 * constructor, which copies every value into final fields; the gallery map gets its entries
 * copied, while the watermark path and export options are shared references. After construction
 * the object only exposes getters.
 */
package com.duanqu.qupai.engine.session;

import java.util.HashMap;
import java.util.Map;

public final class VideoSessionCreateInfo {

    public static final int WATER_MARK_POSITION_RIGHT_BOTTOM = 0;

    public static final int WATER_MARK_POSITION_RIGHT_TOP = 1;

    public static final class Builder {

        boolean _HasImporter = true;

        public Builder setHasImporter(boolean value) {
            _HasImporter = value;
            return this;
        }

        float _OutputDurationLimit = 8.0f;

        public Builder setOutputDurationLimit(float  duration_sec) {
            _OutputDurationLimit = duration_sec;
            return this;
        }

        int _OutputVideoBitrate = 2000000;

        public Builder setOutputVideoBitrate(int bitrate) {
            _OutputVideoBitrate = bitrate;
            return this;
        }

        /**
         * Maps a directory name to an int image ID; calling addGalleryDirName again with the same
         * name replaces the earlier ID.
         */
        HashMap<String, Integer> _GalleryDirNameMap = new HashMap<String, Integer>();

        /**
         * Stays null unless setWaterMarkPath is called.
         */
        String _WaterMarkPath;

        /**
         * Defaults to 0, which equals WATER_MARK_POSITION_RIGHT_BOTTOM when setWaterMarkPosition
         * is never called.
         */
        int _WaterMarkPosition;

        public Builder addGalleryDirName(String dirName, int imageID) {
            _GalleryDirNameMap.put(dirName, imageID);
            return this;
        }

        public Builder setWaterMarkPath(String path) {
            _WaterMarkPath = path;
            return this;
        }

        public Builder setWaterMarkPosition(int position) {
            _WaterMarkPosition = position;
            return this;
        }

        boolean _HasEditorPage = true;

        public Builder setHasEditorPage(boolean value) {
            _HasEditorPage = value;
            return this;
        }

        int _CameraFacing=0;

        public Builder setCameraFacing(int value) {
            _CameraFacing = value;
            return this;
        }

        int _BeautyProgress=80;

        public Builder setBeautyProgress(int progress) {
            _BeautyProgress = progress;
            return this;
        }

        boolean _BeautySkinOn=false;

        public Builder setBeautySkinOn(boolean on){
            _BeautySkinOn=on;
            return this;
        }

        /**
         * Stays null unless set, so getMovieExportOptions can return null.
         */
        MovieExportOptions _MovieExportOptions;

        public Builder setMovieExportOptions(MovieExportOptions movieExportOptions) {
            _MovieExportOptions = movieExportOptions;
            return this;
        }

        public VideoSessionCreateInfo build() {
            return new VideoSessionCreateInfo(this);
        }
    }

    protected VideoSessionCreateInfo(Builder builder) {
        _HasImporter = builder._HasImporter;
        _HasEditorPage = builder._HasEditorPage;
        _OutputDurationLimit = builder._OutputDurationLimit;
        _OutputVideoBitrate = builder._OutputVideoBitrate; //2M

        // Copies the entries into this instance's own map, so names added to the Builder after
        // build() do not reach this object.
        _GalleryDirNameMap.putAll(builder._GalleryDirNameMap);

        _WaterMarkPath = builder._WaterMarkPath;
        _WaterMarkPosition = builder._WaterMarkPosition;
        _CameraFacing=builder._CameraFacing;
        _BeautyProgress=builder._BeautyProgress;
        _BeautySkinOn=builder._BeautySkinOn;

        // Keeps the same MovieExportOptions object the Builder holds; no copy is made here.
        _MovieExportOptions = builder._MovieExportOptions;
    }

    public MovieExportOptions getMovieExportOptions() {
        return _MovieExportOptions;
    }

    public boolean hasImporter() {
        return _HasImporter;
    }

    /**
     * Widens the stored float to double, e.g. the default 8.0f is returned as 8.0.
     */
    public final double getOutputDurationLimit() {
        return _OutputDurationLimit;
    }

    public final int getOutputVideoBitrate() {
        return _OutputVideoBitrate;
    }

    private final HashMap<String, Integer> _GalleryDirNameMap = new HashMap<String, Integer>();

    private final String _WaterMarkPath;

    private final int _WaterMarkPosition;

    /**
     * Returns the internal map itself rather than a copy, so a change made through it is seen by
     * every holder of this object.
     */
    public final Map<String, Integer> getGalleryDirNameMap() {
        return _GalleryDirNameMap;
    }

    public String getWaterMarkPath() {
        return _WaterMarkPath;
    }

    public int getWaterMarkPosition() {
        return _WaterMarkPosition;
    }

    private final boolean _HasEditorPage;

    public final boolean hasEditorPage() { return _HasEditorPage; }

    private final int _CameraFacing;

    public int getCameraFacing() {
        return _CameraFacing;
    }

    private final int _BeautyProgress;

    public int getBeautyProgress(){return _BeautyProgress;}

    private final boolean _BeautySkinOn;

    public boolean getBeautySkinOn(){return _BeautySkinOn;}

    private final MovieExportOptions _MovieExportOptions;

}
