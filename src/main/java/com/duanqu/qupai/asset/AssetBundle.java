/*
 * Immutable pair of URI strings for an asset's files, set once in the constructor; the sound URI
 * is package-visible only, so callers outside the package read it through AssetBundleAccess.
 */
package com.duanqu.qupai.asset;

/**
 * The files of an asset: its media (the audio of a music track, the video of a DIY overlay) and
 * the sound that plays with it (an MV's music).
 */
public class AssetBundle {

    public AssetBundle(String media_uri, String sound_uri) {
        _MediaURI = media_uri;
        _SoundURI = sound_uri;
    }

    public String getMediaURIString() {
        return _MediaURI;
    }

    String getSoundURIString() {
        return _SoundURI;
    }

    private final String _MediaURI;
    private final String _SoundURI;
}
