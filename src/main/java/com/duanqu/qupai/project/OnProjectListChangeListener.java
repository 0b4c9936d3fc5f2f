/*
 * Callback given the WorkspaceClient whose project list has changed.
 */
package com.duanqu.qupai.project;

public interface OnProjectListChangeListener {

    void onProjectListChange(WorkspaceClient sender);
}
