/*
 * Immutable description of a media source: a path, a hash of that path computed once, a position
 * and length range, and three capability flags.
 */
package com.duanqu.qupai.mediaplayer;

public class DataSpec {
    public final String path;
    public final int hashCode;
    public final long position;
    public final long length;
    public final boolean seekAble;
    public final boolean cacheAble;
    public final boolean recyclAble;

    /**
     * Covers the whole source from position 0, with all flags false.
     */
    public DataSpec(String streamURLStr) {
        this(streamURLStr, 0, Long.MAX_VALUE, false,
                false, false);
    }

    /**
     * path must be non-null because its hash is taken here.
     */
    public DataSpec(String streamURLStr,long position, long length, boolean seekAble, boolean cacheAble,
                    boolean releaseAble) {
        this.path = streamURLStr;
        this.hashCode = streamURLStr.hashCode();
        this.position = position;
        this.length = length;
        this.seekAble = seekAble;
        this.cacheAble = cacheAble;
        this.recyclAble = releaseAble;
    }

}
