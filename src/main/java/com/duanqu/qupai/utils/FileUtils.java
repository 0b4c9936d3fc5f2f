/*
 * Gathers static file helpers used across the app: recursive deletion, directory creation that
 * clears a blocking file, copying of bundled assets and plain files, lookup of app-specific
 * external folders, whole-file reads, and a few filename filters. The deletion helpers call one
 * another. deleteDirectory empties a folder through clearDirectory, which calls deleteDirectory
 * for each subfolder, so a tree is removed bottom-up. The copy helpers share copyStream, which
 * moves bytes but leaves closing to its caller. Many methods report failure through a false or
 * null result and log or swallow the IOException.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;

public class FileUtils {

    /**
     * When true, clearTempFiles returns without deleting anything.
     */
    public static boolean isDebug = false;
    final static String TAG = "FileUtils";
    public static final String PREFIX = "default";

    /**
     * listFiles yields null when dir is not a directory or cannot be read, so such a call does
     * nothing; failures to delete single entries are ignored.
     */
    public static void clearDirectory(File dir) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (final File f : files) {
            if (f.isDirectory()) {
                deleteDirectory(f);
            }
            else {
                f.delete();
            }
        }

    }

    /**
     * Renames the target to its absolute path with the current millisecond count appended, then
     * deletes the renamed entry, so the original name is free at once. If the rename fails, the
     * renamed path does not exist and the call returns false without deleting anything.
     */
    public static boolean deleteFD(String filename) {
        if ( TextUtils.isEmpty(filename)) return false;
        final File fd = new File(filename);
        final File to_delete = new File(fd.getAbsolutePath() + System.currentTimeMillis());
        fd.renameTo(to_delete);
        return deleteFD(to_delete);
    }

    /**
     * Returns false for a missing path; for a directory the result is that of removing the folder
     * after it has been emptied.
     */
    public static boolean deleteFD(File fd) {
        if (!fd.exists()) {
            return false;
        }
        if( fd.isDirectory()){
            return deleteDirectory(fd);
        }
        return fd.delete();
    }

    public static boolean deleteDirectory(File dir) {
        clearDirectory(dir);
        return dir.delete();
    }

    /**
     * If the first mkdirs fails, the loop starts at dir and walks up while each path is an
     * existing regular file, deleting it, and then tries again. It stops at the first path that is
     * a directory or absent, so it deletes something only when dir itself is a file.
     */
    public static boolean makeDirectory(File dir) {
        if (dir.mkdirs()) {
            return true;
        }

        {
            File parent = dir;
            while (parent != null && parent.isFile()) {
                parent.delete();
                parent = parent.getParentFile();
            }
        }

        return dir.mkdirs();
    }

    /**
     * Tries at most twice. The first failure is swallowed; then a directory at the path is
     * removed, or the missing parent folders are made. The second attempt's FileNotFoundException
     * goes to the caller.
     */
    public static FileOutputStream openFileOuputStream(File file)
            throws FileNotFoundException {
        try {
            return new FileOutputStream(file);
        }
        catch (FileNotFoundException e) {
        }

        if (file.isDirectory()) {
            deleteDirectory(file);
            return new FileOutputStream(file);
        }

        File parent = file.getParentFile();
        if (parent != null) {
            makeDirectory(parent);
        }
        return new FileOutputStream(file);
    }

    /**
     * Returns false both when the file already exists and when creation throws; only the latter is
     * logged.
     */
    public static boolean makeFile(String fileStr) {
        File file = new File(fileStr);
        try {
            return file.createNewFile();
        } catch (IOException ioe) {
            Log.e(TAG, "error making file", ioe);
        }
        return false;
    }

    /**
     * Each of these getters returns null, not a nonexistent path, when the external folder is
     * unavailable, e.g. when shared storage is not mounted.
     */
    public static File getResourcesCachePath(Context context) {
        File path = context.getExternalCacheDir();
        if (path != null && path.exists()) {
            return path;
        }
        return null;
    }

    /**
     * Resolves to the same MOVIES folder as getVideoPath.
     */
    public static File getResourcesGuidePath(Context context) {
        File path = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (path != null && path.exists()) {
            return path;
        }
        return null;
    }

    public static File getResourcesDownloadPath(Context context) {
        File path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (path != null && path.exists()) {
            return path;
        }
        return null;
    }

    public static File getResourcesUnzipPath(Context context) {
        File path = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (path != null && path.exists()) {
            return path;
        }
        return null;
    }

    public static File getVideoPath(Context context) {
        File path = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (path != null && path.exists()) {
            return path;
        }
        return null;
    }

    /**
     * Copies one asset into pDestDirPath under the last segment of its asset path, e.g.
     * "music/a.mp3" becomes pDestDirPath/a.mp3, overwriting any existing file. The destination
     * folder is created first, and the method returns false if that or the copy fails.
     */
    public static boolean copyAssets(Context pContext, String pAssetFilePath,
                                     String pDestDirPath) {
        AssetManager assetManager = pContext.getAssets();
        boolean copyStatus = false;
        InputStream in = null;
        OutputStream out = null;

        File temp = new File(pDestDirPath);
        if (!temp.exists()) {
            boolean res = temp.mkdirs();
            if (!res) {
                Log.e(TAG, "mkdirs failed");
                return false;
            }
        }

        try {
            in = assetManager.open(pAssetFilePath);
            String fileName = pAssetFilePath;
            if (pAssetFilePath.indexOf("/") != -1) {
                int index = pAssetFilePath.lastIndexOf("/");
                fileName = pAssetFilePath.substring(index + 1);
            }

            File outFile = new File(pDestDirPath, fileName);
            out = new FileOutputStream(outFile);
            copyStream(in, out);
            out.flush();
            copyStatus = true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy asset file: " + pAssetFilePath, e);
            copyStatus = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return copyStatus;
    }

    /**
     * Copies the entries that AssetManager.list gives for sourceDir, treating each as a file and
     * keeping its name in targetDir. Names already present are skipped, so existing files are
     * never overwritten.
     */
    public static boolean copyDirectiory(Context context, String sourceDir,
                                         String targetDir) {
        File temp = new File(targetDir);
        if (!temp.exists()) {
            boolean res = temp.mkdirs();
            if (!res) {
                Log.e(TAG, "mkdirs failed");
                return false;
            }
        }
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        boolean copyStatus = false;
        try {
            // Streams are closed after each copy; finally closes a pair left open by an error.
            String[] fileStr = assetManager.list(sourceDir);
            for (int i = 0; i < fileStr.length; i++) {
                File outFile = new File(targetDir, fileStr[i]);
                if (!outFile.exists()) {
                    in = assetManager.open(sourceDir + "/" + fileStr[i]);
                    out = new FileOutputStream(outFile);
                    copyStream(in, out);
                    out.flush();
                    in.close();
                    in = null;
                    out.close();
                    out = null;
                }
            }
            // Success is set only after every listed entry has been copied or skipped; the first
            // IOException stops the loop and yields false.
            copyStatus = true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy asset file: ", e);
            copyStatus = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return copyStatus;
    }
    /**
     *
     * <p>
     * Description: copy assexts下的文件到指定目录下,用户资源
     * targetDir--用户资源目录 sourceDir --assets下的资源目录
     *
     */
    public static boolean copyDirectioryToDir(Context context,
                                              String sourceDir, String targetDir) {
        File temp = new File(targetDir);
        if (!temp.exists()) {
            boolean res = temp.mkdirs();
            if (!res) {
                Log.e(TAG, "mkdirs failed");
                return false;
            }
            // The .nomedia entry is only made when targetDir is newly created.
            File nomediaFile = new File(temp, ".nomedia");
            if (!nomediaFile.exists()) {
                nomediaFile.mkdirs();
            }
        }
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;

        try {

            // Each asset sub-folder becomes a folder named default_ plus its name in targetDir;
            // walking the list backwards processes them last to first.
            String[] dirStr = assetManager.list(sourceDir);
            for (int i = dirStr.length - 1; i >= 0; i--) {

                // This folder is never copied; it shares its name with the entry that
                // sortDirFromTime moves to the front.
                if ("shop_music_00_yy".equals(dirStr[i]))
                    continue;
                File outFile = new File(targetDir, "default_" + dirStr[i]);
                // An existing copy is removed first, so each run replaces the folder with a fresh
                // set of asset files.
                if (outFile.exists()) {
                    FileUtils.deleteFiles(outFile);
                }
                boolean res = outFile.mkdir();
                // If mkdir fails, the folder is skipped without error and the method can still
                // return true.
                if (res) {
                    String[] fileStr = assetManager.list(sourceDir + "/"
                            + dirStr[i]);
                    for (int j = 0; j < fileStr.length; j++) {

                        in = assetManager.open(sourceDir + "/" + dirStr[i]
                                + "/" + fileStr[j]);
                        File outputFile = new File(targetDir +"default" + "_"
                                + dirStr[i], fileStr[j]);
                        out = new FileOutputStream(outputFile);

                        copyStream(in, out);
                        out.flush();
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }

                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy asset file: ", e);
            return false;
        }
        return true;
    }

    /**
     * Deletes files and folder trees recursively and ignores null or missing input. The parent is
     * asked to delete itself after each child; those attempts fail while children remain, and the
     * last one can succeed once the folder is empty.
     */
    public static void deleteFiles(File mfile) {
        if (mfile == null) {
        } else if (!mfile.exists()) {
        } else {
            if (!mfile.isDirectory()) {
                mfile.delete();
            } else {
                File files[] = mfile.listFiles();
                if (files.length == 0) {
                    mfile.delete();
                } else {
                    for (File file : files) {
                        FileUtils.deleteFiles(file);
                        mfile.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the installed versionCode of the app's own package, or -1 if the lookup throws.
     */
    public static int getVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            return versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns true when nothing needed deleting: the path is missing, or it names a directory,
     * which is left in place. Returns false only for a null path or a failed delete of a regular
     * file.
     */
    public static boolean deleteFile(String file_path) {
        if (file_path == null) {
            return false;
        }

        File f = new File(file_path);
        if (f.exists() && f.isFile()) {
            if (f.delete()) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies in 16384-byte chunks until end of stream; neither stream is flushed or closed here.
     */
    private static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte data[] = new byte[16384];
        int count;
        while ((count = in.read(data)) != -1) {
            out.write(data, 0, count);
        }
    }

    /**
     * <p>
     * Description:复制文件到目标路径,目标父目录不存在时先创建
     * </p>
     */
    public static boolean copyFile(String srcFileName, String desFileName) {
        // Overwrites any existing destination file; returns false if the source cannot be opened
        // or any copy step throws.
        boolean copyStatus = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            File temp = new File(srcFileName);
            in = new FileInputStream(temp);

            File outFile = new File(desFileName);
            File outParFile = outFile.getParentFile();
            if (null != outParFile && !outParFile.exists()) {
                outParFile.mkdirs();
            }
            out = new FileOutputStream(outFile);
            copyStream(in, out);
            out.flush();
            copyStatus = true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy asset file: " + srcFileName, e);
            copyStatus = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return copyStatus;
    }

    /**
     *
     * <p>
     * Description: 清理中间处理文件夹
     * </p>
     *
     *
     */
    public static void clearTempFiles(String videoPath){

        if(isDebug)//debug版本不清理文件
            return;

        File file = new File(videoPath);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }

        // Only plain files directly inside the folder are checked. A name ending in .mp4 but not
        // starting with video_ is deleted, e.g. tmp_1.mp4 goes while video_1.mp4 and a.jpg stay.
        File tempFileList[] = file.listFiles();
        for ( File tempFile : tempFileList) {
            if (!tempFile.isDirectory()) {
                String tempName = tempFile.getName();
                if (tempName.endsWith(".mp4")) {
                    if (!tempName.startsWith("video_")) {//临时文件直接删除
                        tempFile.delete();
                    }
                }
            }
        }
    }


    /**
     *
     * <p>
     * Description:获取VID
     * </p>
     *
     */
    public static String getVideoVid(String videoFilePath ){
        String vid = null;
        if(TextUtils.isEmpty(videoFilePath)){
            return null;
        }
        // Takes the name between the last slash and the last dot: "/sdcard/qupai/video_12.mp4"
        // gives "video_12". With no dot, or with a dot only in a folder name as in "/a.b/c", the
        // dot index is not after the slash and the result is null.
        int endInex = videoFilePath.lastIndexOf(".");
        int startIndex = videoFilePath.lastIndexOf("/")+1;
        if (startIndex>=0 && endInex<videoFilePath.length() && endInex>startIndex) {
            vid = videoFilePath.substring(startIndex, endInex);
        }
        return  vid;
    }
    /**
     * <p>
     * Description:判断外部存储是否可以用
     * </p>
     * @return true 则说明可以使用 false 说明不可以使用
     */
    public static boolean checkExtenExternalStorageMounted(){
        String sstate= Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sstate))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Matches names ending in a dot plus the given extension, case-sensitively: new
     * ExtensionFilter("mp4") accepts a.mp4 but not a.MP4 or amp4.
     */
    public static class ExtensionFilter implements FilenameFilter {

        public ExtensionFilter(String extension) {
            _DotExtension = "." + extension;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(_DotExtension);
        }

        public final String _DotExtension;
    }

    /**
     * Wraps each path in a File and hands the array to the File overload.
     */
    public static void asyncBatchDelete(final String ... list) {
        File[] file_list = new File[list.length];
        for (int i=0; i< file_list.length;++i){
            file_list[i] = new File(list[i]);
        }
        asyncBatchDelete(file_list);
    }

    /**
     * Deletes on an AsyncTask background thread and returns at once; results are not reported, and
     * File.delete leaves non-empty folders in place.
     */
    public static void asyncBatchDelete(final File ... list) {

        new AsyncTask<File, Void, Void>(){

            @Override
            protected Void doInBackground(File... params) {
                for(File f: params){
                    f.delete();
                }
                return null;
            }
        }.execute(list);
    }

    /**
     * Built once when the class loads, from the external storage root at that time.
     */
    private static final String MUSIC_PATH = android.os.Environment.getExternalStorageDirectory() + File.separator +"qupai/"+"Shop_Music/";

    /**
     *
     * 根据文件创建时间排序文件夹 文件夹里面增加default文件 增加一个 文件夹 把default文件放在order下的第一位
     * @return 文件列表
     */

    public static File[] sortDirFromTime(){
        File sortedFile = null;
        // listFiles returns null when the folder is missing; that case and an empty folder both
        // give a null result.
        File[] orderFile = new File(MUSIC_PATH).listFiles();

        if(orderFile == null||orderFile.length<1)
            return null;
        // Exchange sort on lastModified, newest first. Whenever a later entry is newer than entry
        // i the two swap, so after pass i the entry at i holds the newest remaining file.
        for (int i = 0; i < orderFile.length; i++) {
            for(int j=orderFile.length-1;j>i;j--){
                if(orderFile[i].lastModified()<orderFile[j].lastModified()){
                    File temp = orderFile[i];
                    orderFile[i] = orderFile[j];
                    orderFile[j] = temp;
                }
            }
        }

        // l ends as the index of shop_music_00_yy. The entries before it shift down one place so
        // that it lands at index 0. If it is absent, the array is returned in time order.
        int l =0;
        for(int i =0;i<orderFile.length;i++){
            l++;
            if(orderFile[i].getName().equals("shop_music_00_yy")){
                sortedFile = orderFile[i];
                break;
            }
        }
        if (sortedFile == null)
            return orderFile;
        // Example: after sorting [A, B, shop_music_00_yy, C], l is 3 and drops to 2. The loop
        // copies B to index 2 and A to index 1, then the entry goes to index 0, giving
        // [shop_music_00_yy, A, B, C].
        l--;
        while(l>0){
            orderFile[l] = orderFile[l-1];
            l--;
        }


        orderFile[0] = sortedFile;
        return orderFile;
    }

    /**
     * Decodes the stream as UTF-8.
     */
    public static boolean copy(final InputStream in, final Writer w) {
        return copy(in, w, Charset.forName("UTF-8"));
    }

    /**
     * Reads up to 1024 chars at a time and writes them to w. It returns true only when end of
     * stream is reached, and false if a read or write throws. The reader is closed either way,
     * which closes in as well; w is neither flushed nor closed.
     */
    public static boolean copy(final InputStream in, final Writer w, Charset charset) {
        final InputStreamReader reader = new InputStreamReader(in, charset);
        final char[] data = new char[1024];
        boolean succ = false;
        for (;;) {
            int rv;
            try {
                rv = reader.read(data);
            }
            catch (IOException e) {
                break;
            }
            if (rv == -1) {
                succ = true;
                break;
            }
            try {
                w.write(data, 0, rv);
            }
            catch (IOException e) {
                break;
            }
        }
        try {
            reader.close();
        }
        catch (IOException e) {
        }
        return succ;
    }

    /**
     * Fills exactly size bytes, looping because read may return fewer than asked. It returns null
     * if the stream ends or throws first, while a size of zero returns an empty array without
     * reading.
     */
    public static byte[] readData(final InputStream in, final int size) {
        final byte[] data = new byte[size];
        int offset = 0;
        while (offset < data.length) {
            final int result;
            try {
                result = in.read(data, offset, data.length - offset);
            }
            catch (IOException e) {
                break;
            }
            if (result == -1) {
                break;
            }
            offset += result;
        }
        return offset == data.length ? data : null;
    }

    /**
     * A length above Integer.MAX_VALUE cannot fit one array and raises IllegalArgumentException. A
     * file that cannot be opened gives null, as does one that yields fewer bytes than its reported
     * length.
     */
    public static byte[] readData(final File file) {
        final long size = file.length();
        if (size > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("file too large: " + file
                    + " size " + size);
        }
        final FileInputStream in;
        try {
            in = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            return null;
        }

        final byte[] data = readData(in, (int) size);

        try {
            in.close();
        }
        catch (IOException e) {
        }

        return data;
    }

    /**
     * Decodes the whole file as UTF-8; null whenever readData fails.
     */
    public static String readString(final File file) {
        final byte[] b = readData(file);
        if (b == null) {
            return null;
        }

        try {
            return new String(b, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    /**
     * Asks the media scanner, by broadcast, to index the given file.
     */
    public static void scanFile(final Context context, final File file) {
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    /**
     * Matches names beginning with prefix, case-sensitively.
     */
    public static FilenameFilter newPrefixFilenameFilter(final String prefix) {
        return new FilenameFilter() {

            @Override
            public boolean accept(final File dir, final String name) {
                return name.startsWith(prefix);
            }
        };
    }

    /**
     * Returns root/relative_path and creates missing folders. Returns null if the folder cannot be
     * made, including when a regular file already has that name.
     */
    public static File getDirectory(final File root, final String relative_path) {
        final File dir = new File(root, relative_path);
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }


}
