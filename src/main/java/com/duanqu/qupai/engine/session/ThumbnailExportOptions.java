/*
 * Immutable thumbnail settings built through Builder. The count is 10 unless setCount sets another
 * value, which is stored without checks.
 */
package com.duanqu.qupai.engine.session;

import java.io.Serializable;

/**
 * 缩略图配置选项
 */
public final class ThumbnailExportOptions  implements Serializable {
    public final int count;

    private ThumbnailExportOptions(Builder builder) {
        count = builder._Count;
    }

    public static class Builder {

        /**
         * Used when setCount is never called.
         */
        private int _Count = 10;

        /*
         * 缩略图数量
         */
        public Builder setCount(int count) {
            _Count = count;
            return this;
        }

        public ThumbnailExportOptions get() {
            return new ThumbnailExportOptions(this);
        }
    }
}
