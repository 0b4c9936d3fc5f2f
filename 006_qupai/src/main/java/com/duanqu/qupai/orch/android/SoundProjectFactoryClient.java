/*
 * Implements the SoundProjectFactory client on Android. Asset URIs are resolved through an
 * AssetRepository. A SoundProject is serialized to JSON with a Jackson ObjectMapper, written to
 * the video project's directory. Failures are reported as false or null rather than thrown: the
 * File overload opens a stream and delegates to the stream overload, and writeProject(String, ...)
 * turns the result into the written File or null.
 */
package com.duanqu.qupai.orch.android;

import com.duanqu.qupai.asset.AssetBundle;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.project.SoundProject;
import com.duanqu.qupai.project.Project;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;

/**
 * 用于保存一个SoundProject对象到磁盘
 */
public class SoundProjectFactoryClient implements SoundProjectFactory.Client {

    private final AssetRepository _Repo;
    private final ObjectMapper _Mapper;

    @Inject
    public SoundProjectFactoryClient(AssetRepository repo, ObjectMapper mapper) {

        _Repo = repo;
        _Mapper = mapper;
    }

    @Override
    public File writeProject(String name, SoundProject sound, Project project) {

        // The target is always sound.json inside the video project's directory.
        File file = new File(project.getProjectDir(), "sound.json");

        // Returns null when opening or serializing fails, so callers must check for it.
        return writeProject(file, sound) ? file : null;
    }

    @Override
    public AssetBundle resolveAssetBundle(String uri) {
        return _Repo.resolveAssetBundle(uri);
    }

    public boolean writeProject(OutputStream out, SoundProject project) {

        try {
            // Any IOException raised by Jackson while writing turns into a false return.
            _Mapper.writeValue(out, project);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public boolean writeProject(File file, SoundProject project) {

        try {
            // A FileNotFoundException, for example when the directory does not exist, also yields
            // false.
            return writeProject(new FileOutputStream(file), project);
        } catch (FileNotFoundException ex) {
            return false;
        }
    }
}
