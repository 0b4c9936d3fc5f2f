/*
 * Computes MD5 of files, cuts byte ranges of a file into a temporary part file, and keeps upload
 * tasks as Jackson JSON files under files/qupai_upload. Saving overwrites the file for the same
 * uuid, listing reads every .json file back, and the delete methods remove one task or the whole
 * directory. Read and write errors are printed and swallowed, except in cuteFile, which throws.
 */
package com.duanqu.qupai.utils;

import android.content.Context;

import com.duanqu.qupai.bean.QupaiUploadTask;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * File digests and parts for UploadService, and the saved upload tasks: one JSON file per task
 * (named by its uuid) in the app's files directory.
 */
public class FileDigest {

    private static final String TASK_DIR = "qupai_upload";
    private static final String TASK_SUFFIX = ".json";

    /**
     * One mapper is shared by all calls; an ObjectMapper can be used from several threads once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * MD5 (hex) of the file's content, or null when it cannot be read.
     */
    public static String getFileMD5(File file) {
        // Streams the file in 8 KB chunks, so large files are hashed without loading them whole.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
            return EncodeHex.hex(md5.digest());
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file gives null, so callers must check before comparing
            // digests.
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File getTaskDir(Context context) {
        return new File(context.getFilesDir(), TASK_DIR);
    }

    public static void saveJsonFile(Context context, QupaiUploadTask task) {
        File dir = getTaskDir(context);
        // The result of mkdirs is ignored; if the directory cannot be made, writeValue fails and
        // the error is only printed.
        dir.mkdirs();
        try {
            // The file name comes from the uuid, so saving a task again replaces its earlier
            // state.
            MAPPER.writeValue(new File(dir, task.getUuid() + TASK_SUFFIX), task);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saved tasks, in no particular order.
     */
    public static List<QupaiUploadTask> getUploadTaskList(Context context) {
        List<QupaiUploadTask> list = new ArrayList<QupaiUploadTask>();
        File[] files = getTaskDir(context).listFiles();
        // listFiles gives null when the directory does not exist yet, which here means an empty
        // list.
        if (files == null) {
            return list;
        }
        for (File file : files) {
            if (!file.getName().endsWith(TASK_SUFFIX)) {
                continue;
            }
            try {
                list.add(MAPPER.readValue(file, QupaiUploadTask.class));
            } catch (IOException e) {
                // A file that fails to parse is left on disk and skipped, so one bad file does not
                // hide the others.
                e.printStackTrace();
            }
        }
        return list;
    }

    public static void deleteTaskFile(Context context, String uuid) {
        // Deleting a uuid that has no file does nothing.
        new File(getTaskDir(context), uuid + TASK_SUFFIX).delete();
    }

    /**
     * Deletes every saved task; true when none is left.
     */
    public static boolean deleteJsonFile(Context context) {
        File dir = getTaskDir(context);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // The directory delete fails if anything is left inside it, such as a subdirectory, and
        // the result is then false.
        return dir.delete() || !dir.exists();
    }

    /**
     * "start-end" to {start, end}.
     */
    public static long[] getCuteRange(String range) {
        // The first dash splits the text and blanks around each number are trimmed, so " 0-1023"
        // gives {0, 1023}; text with no dash throws.
        int dash = range.indexOf('-');
        return new long[] {
                Long.parseLong(range.substring(0, dash).trim()),
                Long.parseLong(range.substring(dash + 1).trim())
        };
    }

    /**
     * Copies bytes start (inclusive) to end (exclusive, or the end of the file) into a part file
     * in the temporary directory, one per source file, rewritten for each part.
     */
    public static File cuteFile(File file, long start, long end) throws FileNotFoundException {
        File part = new File(System.getProperty("java.io.tmpdir"), file.getName() + ".part");
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream out = new FileOutputStream(part)) {
            // An end past the file is clipped. For a 1000-byte file, start 800 and end 1200 copy
            // 200 bytes; a start at or past the stop writes an empty part.
            long stop = Math.min(end, in.length());
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = stop - start;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                // An early end of file just stops the copy, leaving a shorter part.
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // Other I/O errors are wrapped so the method declares only FileNotFoundException, with
            // the original kept as the cause.
            FileNotFoundException fnf = new FileNotFoundException("cannot cut " + file + ": " + e.getMessage());
            fnf.initCause(e);
            throw fnf;
        }
        return part;
    }
}
