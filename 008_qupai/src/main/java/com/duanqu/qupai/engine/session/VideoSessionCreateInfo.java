/*
 * Holds the settings for a capture-and-edit video session: importer and editor-page switches,
 * output duration bounds, camera and beauty options, output size, export options and a gallery
 * directory mapping. Callers set values on the nested Builder, whose fields start with defaults,
 * and build() copies them into a new instance. Readers get values only through the getters.
 * Because the class implements Serializable, every object it holds must itself be serializable for
 * an instance to be written out.
 */
package com.duanqu.qupai.engine.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class VideoSessionCreateInfo implements Serializable {
    /**
     * Values for the watermark position; 0 is also what an unset position holds.
     */
    public static final int WATER_MARK_POSITION_RIGHT_BOTTOM = 0;
    public static final int WATER_MARK_POSITION_RIGHT_TOP = 1;

    /**
     * Mutable, chainable collector of settings. Each setter returns this, and each build() call
     * takes a snapshot of the current values, so one builder can produce several instances.
     */
    public final static class Builder {
        boolean _HasImporter = true;
        public Builder setHasImporter(boolean value) {
			_HasImporter = value;
			return this;
		}
		
		/**
		 * Maximum output length in seconds, default 8; the constructor widens it to double.
		 */
		float _OutputDurationLimit = 8.f; 
		public Builder setOutputDurationLimit(float duration_sec) {
			_OutputDurationLimit = duration_sec;
			return this;
		}

		/**
		 * Minimum output length in seconds, default 2.
		 */
		double _OutputDurationMin = 2.0;
		public Builder setOutputDurationMin(double durationMin) {
			_OutputDurationMin = durationMin;
			return this;
		}

        /**
         * Maps a directory name to a resource id; adding the same name again replaces the earlier
         * id.
         */
        HashMap<String, Integer> _GalleryDirNameMap
                = new HashMap<String, Integer>();
        String _WaterMarkPath;
        int _WaterMarkPosition;

        public Builder addGalleryDirName(String dir_name, int res_id) {
            _GalleryDirNameMap.put(dir_name, res_id);
            return this;
        }

        /**
         * Private, so callers outside this class cannot set the watermark; left unset, the path
         * stays null and the position 0, which is WATER_MARK_POSITION_RIGHT_BOTTOM.
         */
        private Builder setWaterMarkPath(String path) {
            this._WaterMarkPath = path;
            return this;
        }

        private Builder setWaterMarkPosition(int position) {
            this._WaterMarkPosition = position;
            return this;
        }

        boolean _HasEditorPage = true;

        public Builder setHasEditorPage(boolean value) {
            _HasEditorPage = value;
            return this;
        }


        int _CameraFacing = 0;
        public Builder setCameraFacing(int facing) {
            _CameraFacing = facing;
            return this;
        }

        int _BeautyProgress = 80;
        public Builder setBeautyProgress(int value) {
            _BeautyProgress = value;
            return this;
        }

        boolean _BeautySkinViewOn = false;
        public Builder setBeautySkinViewOn(boolean on) {
            _BeautySkinViewOn = on;
            return this;
        }

        boolean _BeautySkinOn = false;
        public Builder setBeautySkinOn(boolean on) {
            _BeautySkinOn = on;
            return this;
        }

        boolean _TimelineTimeIndicator = false;
        public Builder setTimelineTimeIndicator(boolean indicator) {
            _TimelineTimeIndicator = indicator;
            return this;
        }

        /**
         * Output size defaults to 480 by 480; setVideoSize stores the values without checking
         * them.
         */
        int _VideoWidth = 480;
        int _VideoHeight = 480;
        public Builder setVideoSize(int width, int height) {
            _VideoWidth = width;
            _VideoHeight = height;
            return this;
        }

        /**
         * No default, so getMovieExportOptions returns null unless this is set.
         */
        MovieExportOptions _MovieExportOptions;
        public Builder setMovieExportOptions(MovieExportOptions options) {
            _MovieExportOptions = options;
            return this;
        }
        float _CaptureHeight;
	    public Builder setCaptureHeight(float _CaptureHeight) {
		    this._CaptureHeight = _CaptureHeight;
		    return this;
	    }

        boolean _flashLight;
        public Builder setFlashLightOn(boolean flashLightOn) {
            _flashLight = flashLightOn;
            return this;
        }
        /**
         * Starts from a default made by ThumbnailExportOptions.Builder, so it is non-null unless a
         * caller sets null explicitly.
         */
        ThumbnailExportOptions _ThumbnailExportOptions
                = new ThumbnailExportOptions.Builder().get();

        public Builder setThumbnailExportOptions(ThumbnailExportOptions options) {
            _ThumbnailExportOptions = options;
            return this;
        }

        public VideoSessionCreateInfo build() {
			return new VideoSessionCreateInfo(this);
		}
	}

    /**
     * Copies each builder field. The gallery map is copied entry by entry with putAll, so later
     * addGalleryDirName calls on the same builder do not reach this instance. The movie and
     * thumbnail export option objects are shared by reference with the builder.
     */
    protected VideoSessionCreateInfo(final Builder b) {
        _HasImporter = b._HasImporter;
        _HasEditorPage = b._HasEditorPage;
        _OutputDurationLimit = b._OutputDurationLimit;
        _OutputDurationMin = b._OutputDurationMin;
        _GalleryDirNameMap.putAll(b._GalleryDirNameMap);
        _WaterMarkPath = b._WaterMarkPath;
        _WaterMarkPosition = b._WaterMarkPosition;
        _CameraFacing = b._CameraFacing;
        _BeautyProgress = b._BeautyProgress;
        _BeautySkinOn = b._BeautySkinOn;
        _VideoWidth = b._VideoWidth;
        _VideoHeight = b._VideoHeight;
        _MovieExportOptions = b._MovieExportOptions;
        _CaptureHeight = b._CaptureHeight;
        _flashLight = b._flashLight;
        _BeautySkinViewOn = b._BeautySkinViewOn;
        _TimelineTimeIndicator = b._TimelineTimeIndicator;
        _ThumbnailExportOptions = b._ThumbnailExportOptions;
    }

	public float getCaptureHeight() {
		return _CaptureHeight;
	}

    public MovieExportOptions getMovieExportOptions() {
        return _MovieExportOptions;
    }

	public boolean hasImporter() {
		return _HasImporter;
	}

	public final double getOutputDurationLimit() {
		return _OutputDurationLimit;
	}
	public final double getOutputDurationMin() {
		return _OutputDurationMin;
	}

    /**
     * Fixed at 30 for every session; no builder setter changes it.
     */
    private final int _OutputVideoFramerate = 30;
	public final int getOutputVideoFramerate() {
		return _OutputVideoFramerate;
	}

    private final boolean _HasImporter;
    private final double _OutputDurationLimit;
    private final double _OutputDurationMin;
    private final HashMap<String, Integer> _GalleryDirNameMap
            = new HashMap<String, Integer>();
    private final String _WaterMarkPath;
    private final int _WaterMarkPosition;
    private final boolean _HasEditorPage;
    private final int _CameraFacing;
    private final int _BeautyProgress;
    private final boolean _BeautySkinOn;
    private final boolean _TimelineTimeIndicator;
    private final int _VideoWidth;
    private final int _VideoHeight;
    private final MovieExportOptions _MovieExportOptions;
    private float _CaptureHeight;
    private final boolean _flashLight;
    private final boolean _BeautySkinViewOn;


    /**
     * Returns the internal map itself, so a caller that modifies it changes what every later
     * reader of this instance sees.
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

    public final boolean hasEditorPage() {
        return _HasEditorPage;
    }

    public int getCameraFacing() {
        return _CameraFacing;
    }

    public int getBeautyProgress() {
        return _BeautyProgress;
    }

    public boolean getBeautySkinOn() {
        return _BeautySkinOn;
    }

    public boolean getTimelineTimeIndicator() {
        return _TimelineTimeIndicator;
    }



    public int getVideoWidth() {
        return _VideoWidth;
    }

    public int getVideoHeight() {
        return _VideoHeight;
    }

    /**
     * Constant 3 whatever the builder settings.
     */
    public float getCameraZoomLevelMax() {
        return 3.f;
    }


    public boolean getFlashLight() {
        return _flashLight;
    }

    public boolean getBeautySkinViewOn() {
        return _BeautySkinViewOn;
    }
    private final ThumbnailExportOptions _ThumbnailExportOptions;

    public ThumbnailExportOptions getThumbnailExportOptions() {
        return _ThumbnailExportOptions;
    }
}
