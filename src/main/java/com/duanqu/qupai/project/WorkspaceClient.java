/*
 * Storage used by ProjectConnection to create, read, write and remove project files, register
 * saved projects, and report whether it is connected.
 */
package com.duanqu.qupai.project;

import android.net.Uri;

import java.io.File;

public interface WorkspaceClient {

    public Project createProject();

    public Project readProject(File file);

    public void writeProject(Project project, File file);

    public void removeProject(Uri uri);

    public boolean attachProject(final ProjectInfo proj);

    public boolean isConnected();

    public void release();
}
