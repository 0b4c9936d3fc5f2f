package com.duanqu.qupai.stage;

import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.scene.Scene;

import java.io.File;

/* 写入资源类 
*/

public abstract class SceneWriter {

    /** Return a relative path or URL of the written image */
    public abstract String writeText(String         name,
                                     Text           text,
                                     String         fontPath,
                                     int            width,
                                     int            height);
    /** Return a relative path or URL of the written image */
    public abstract String writeTextLine(String         name,
                                         Text           text,
                                         String         fontPath,
                                         int            lineWidth,
                                         int            lineCount);
    /** Return a relative path or URL of the written image */
    public abstract String writeImage(String    name,
                                      String    sourcePath,
                                      int       width,
                                      int       height,
                                      boolean   preserveAspect);
    /** Return the file which contains the written scene */
    public abstract File writeScene(Scene s);
}
