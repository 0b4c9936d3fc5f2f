package com.duanqu.qupai.media;

import com.duanqu.qupai.ref.Releasable;

/**
 * 使用引用计数的媒体数据.
 */
public interface Sample extends Releasable {

    /**
     * 获取时间戳.
     */
    long getTimestamp();

    /**
     * 获取编辑ID.
     */
    int getClipID();

    /**
     * 获取缓冲对象.
     * @param i 缓冲ID.
     */
    Object getBuffer(int i);

    /**
     * 获取缓冲对象数量
     */
    int getBufferCount();
}
