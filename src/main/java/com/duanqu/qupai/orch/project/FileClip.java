/*
 * A SoundClip that reports Kind.FileClip and carries its file in src.
 */
package com.duanqu.qupai.orch.project;

/**
 * A clip whose sound is read from a media file.
 */
public class FileClip extends SoundClip {

    public String src;

    @Override
    public Kind getKind() {
        return Kind.FileClip;
    }
}
