/*
 * A Sample holding exactly one buffer. It is reference counted and may carry a Releasable
 * resource, which is released when the last reference goes. The clip ID and timestamp default to
 * zero and are set through setters after construction, not in the constructor.
 */
package com.duanqu.qupai.media;

import com.duanqu.qupai.ref.AtomicRefCounted;
import com.duanqu.qupai.ref.Releasable;
import com.duanqu.qupai.utils.Assert;

public class SimpleSample extends AtomicRefCounted implements Sample {

    private final Object _Buffer;
    private final Releasable _Resource;

    public SimpleSample(Releasable res, Object buffer){
        _Resource = res;
        _Buffer = buffer;
    }

    @Override
    public int getClipID() {
        return _ClipID;
    }

    @Override
    public Object getBuffer(int i) {
        // Index 0 is the only valid buffer index, matching the count of one reported by
        // getBufferCount.
        Assert.assertEquals(0, i);
        return _Buffer;
    }

    @Override
    public long getTimestamp() {
        return _Timestamp;
    }

    @Override
    public int getBufferCount() {
        return 1;
    }

    /**
     * The resource may be null, in which case there is nothing extra to free when the last
     * reference goes.
     */
    @Override
    protected void onLastRef() {
        if(_Resource != null){
            _Resource.release();
        }
    }

    private int _ClipID;
    public void setClipID(int clip_id){
        _ClipID = clip_id;
    }

    private long _Timestamp;
    public void setTimestamp(long timestamp){
        _Timestamp = timestamp;
    }
}
