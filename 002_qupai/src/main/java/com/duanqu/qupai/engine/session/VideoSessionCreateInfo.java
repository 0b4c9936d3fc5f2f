/*
 * Holds the settings for one video capture and edit session, assembled through the chained setters
 * of Builder. The setters of Builder only store values, and build copies them into the final
 * fields of a new instance, so changes made to the builder afterwards do not affect an object that
 * is already built. When a setter is not called, these defaults apply: the importer and editor
 * pages are on, the output is limited to 8 s with a 2 s minimum, the bitrate is 2,000,000, beauty
 * progress is 80, camera facing is 0, both beauty switches are off and the watermark sits at the
 * bottom right. None of the values is checked against a range.
 */
package com.duanqu.qupai.engine.session;

import java.util.HashMap;
import java.util.Map;

public final class VideoSessionCreateInfo {
    /**
     * Values for setWaterMarkPosition; the builder's default of 0 selects the bottom-right corner.
     */
    public static final int WATER_MARK_POSITION_RIGHT_BOTTOM = 0;
    public static final int WATER_MARK_POSITION_RIGHT_TOP = 1;

    public static final class Builder {

        boolean _HasImporter = true;

        public Builder setHasImporter(boolean value) {
            _HasImporter = value;
            return this;
        }

        /**
         * Maximum output length in seconds, stored as a float here and widened to double in the
         * built object.
         */
        float _OutputDurationLimit = 8;

        public Builder setOutputDurationLimit(float duration_sec) {
            _OutputDurationLimit = duration_sec;
            return this;
        }

        double _OutputDurationMin = 2.;


        public Builder setOutputDurationMin(double durationMin) {
            _OutputDurationMin = durationMin;
            return this;
        }

        int _OutputVideoBitrate = 2000000;

        public Builder setOutputVideoBitrate(int bitrate) {
            _OutputVideoBitrate = bitrate;
            return this;
        }

        /**
         * Maps a gallery directory name to an int resource id; a repeated directory name replaces
         * the earlier id.
         */
        HashMap<String, Integer> _GalleryDirNameMap = new HashMap<>();

        public Builder addGalleryDirName(String dir_name, int res_id) {
            _GalleryDirNameMap.put(dir_name, res_id);
            return this;
        }

        String _WaterMarkPath;

        public Builder setWaterMarkPath(String path) {
            _WaterMarkPath = path;
            return this;
        }

        int _WaterMarkPosition;

        public Builder setWaterMarkPosition(int position) {
            _WaterMarkPosition = position;
            return this;
        }

        boolean _HasEditorPage = true;

        public Builder setHasEditorPage(boolean value) {
            _HasEditorPage = value;
            return this;
        }


        int _CameraFacing = 0;

        /**
         * @param facing 摄像头朝向
         */
        public Builder setCameraFacing(int facing) {
            _CameraFacing = facing;
            return this;
        }

        int _BeautyProgress = 80;

        /**
         * @param progress 当前美颜进度值,默认为80
         */
        public Builder setBeautyProgress(int progress) {
            _BeautyProgress = progress;
            return this;
        }

        boolean _BeautySkinOn = false;

        /**
         * 功能描述:设置美颜开关,默认为false
         *
         * @param skinOn true为开启,false为关闭
         */
        public Builder setBeautySkinOn(boolean skinOn) {
            _BeautySkinOn = skinOn;
            return this;
        }

        boolean _BeautySkinViewOn = false;

        /**
         * 功能描述:设置美肤滤镜开关,默认为false
         *
         * @param beautySkinViewOn true为美肤开启,false为美肤关闭
         */
        public Builder setBeautySkinViewOn(boolean beautySkinViewOn) {
            _BeautySkinViewOn = beautySkinViewOn;
            return this;
        }

        /**
         * Left null unless it is set explicitly; the built object returns whatever this field
         * holds.
         */
        MovieExportOptions _MovieExportOptions;

        public Builder setMovieExportOptions(MovieExportOptions options) {
            _MovieExportOptions = options;
            return this;
        }

        public VideoSessionCreateInfo build() {
            return new VideoSessionCreateInfo(this);
        }
    }

    protected VideoSessionCreateInfo(VideoSessionCreateInfo.Builder builder) {
        _HasImporter = builder._HasImporter;
        _HasEditorPage = builder._HasEditorPage;

        _OutputDurationLimit = builder._OutputDurationLimit;
        _OutputDurationMin = builder._OutputDurationMin;

        _OutputVideoBitrate = builder._OutputVideoBitrate;


        // The map entries are copied into the instance's own map, so later addGalleryDirName calls
        // on the same builder do not show up in this object.
        _GalleryDirNameMap.putAll(builder._GalleryDirNameMap);
        _WaterMarkPath = builder._WaterMarkPath;
        _WaterMarkPosition = builder._WaterMarkPosition;
        _CameraFacing = builder._CameraFacing;
        _BeautyProgress = builder._BeautyProgress;
        _BeautySkinOn = builder._BeautySkinOn;
        _BeautySkinViewOn = builder._BeautySkinViewOn;
        _MovieExportOptions = builder._MovieExportOptions;
    }

    private final MovieExportOptions _MovieExportOptions;

    public MovieExportOptions getMovieExportOptions() {
        return _MovieExportOptions;
    }

    private final boolean _HasImporter;

    public boolean hasImporter() {
        return _HasImporter;
    }

    private final double _OutputDurationLimit;

    public final double getOutputDurationLimit() {
        return _OutputDurationLimit;
    }

    private final double _OutputDurationMin;

    public double getOutputDurationMin() {
        return _OutputDurationMin;
    }

    private final int _OutputVideoBitrate;

    public final int getOutputVideoBitrate() {
        return _OutputVideoBitrate;
    }

    private final HashMap<String, Integer> _GalleryDirNameMap = new HashMap<>();

    /**
     * Returns the internal map itself rather than a copy.
     */
    public final Map<String, Integer> getGalleryDirNameMap() {
        return _GalleryDirNameMap;
    }

    private final String _WaterMarkPath;

    public String getWaterMarkPath() {
        return _WaterMarkPath;
    }

    private final int _WaterMarkPosition;

    public int getWaterMarkPosition() {
        return _WaterMarkPosition;
    }

    private final boolean _HasEditorPage;

    public final boolean hasEditorPage() {
        return _HasEditorPage;
    }

    private final int _CameraFacing;

    public int getCameraFacing() {
        return _CameraFacing;
    }

    private final int _BeautyProgress;

    public int getBeautyProgress() {
        return _BeautyProgress;
    }

    private final boolean _BeautySkinOn;

    public boolean getBeautySkinOn() {
        return _BeautySkinOn;
    }

    private final boolean _BeautySkinViewOn;

    public boolean getBeautySkinViewOn() {
        return _BeautySkinViewOn;
    }
}
