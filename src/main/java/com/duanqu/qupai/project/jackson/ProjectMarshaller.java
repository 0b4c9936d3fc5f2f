package com.duanqu.qupai.project.jackson;

import com.duanqu.qupai.jackson.JSONSupportImpl;
import com.duanqu.qupai.json.JSONSupport;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectUtil;

import java.io.File;

/**
 * Reads and writes project files as JSON.
 */
public class ProjectMarshaller {

    private final JSONSupport _JSON = new JSONSupportImpl();

    /**
     * Null when the file cannot be read or the project does not validate.
     */
    public Project unmarshall(File file) {
        return ProjectUtil.readProject(file, _JSON);
    }

    public boolean marshall(Project project, File file) {
        return ProjectUtil.writeProject(project, file, _JSON);
    }
}
