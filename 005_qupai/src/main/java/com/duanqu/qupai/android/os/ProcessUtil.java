/*
 * Reports facts about the running app process: its name, its short name, its process record and
 * whether it is in the foreground. The name is read first from the kernel's /proc command line
 * and, only if that read fails, from the ActivityManager list of running processes. isCurrentTop
 * combines the top running task with the process importance, and falls back to a caller-supplied
 * default when neither gives an answer.
 */
package com.duanqu.qupai.android.os;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.duanqu.qupai.utils.StringUtil;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class ProcessUtil {

    private static final String TAG = "ProcessUtil";

    /**
     * Returns null only when /proc cannot be read and no running-process entry matches this pid.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String name = getCommandLine(pid);
        if (name != null) {
            return name;
        }
        name = getProcessName(context, pid);
        return name;
    }

    /**
     * For a secondary process such as "com.app:remote" in package "com.app", this returns
     * ":remote", keeping the colon. The main process name and a null name pass through unchanged.
     */
    public static String getProcessShortName(Context context) {
        String proc = getProcessName(context);
        if (proc == null) {
            return proc;
        }

        String package_name = context.getPackageName();
        if (proc.startsWith(package_name + ":")) {
            return proc.substring(package_name.length());
        }
        return proc;
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager.RunningAppProcessInfo proc = getProcessInfo(context, pid);
        if (proc == null)
            return null;

        return proc.processName;
    }

    /**
     * Reads /proc/<pid>/cmdline in one go and decodes the bytes as UTF-8 through
     * StringUtil.decodeString. It logs and returns null on any read failure.
     */
    public static String getCommandLine(int pid) {
        File proc_cmd_line = new File("/proc/" + pid + "/cmdline");

        byte[] cmd_line;
        try {
            cmd_line = Files.toByteArray(proc_cmd_line);

        } catch (IOException e) {
            Log.e(TAG, "failed to read cmdline", e);
            return null;
        }

        return StringUtil.decodeString(cmd_line, Charsets.UTF_8);
    }

    /**
     * Linear scan of the running processes, returning the first entry with this pid, or null if
     * none matches.
     */
    public static ActivityManager.RunningAppProcessInfo getProcessInfo(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
            if (pi.pid == pid) {
                return pi;
            }
        }
        return null;
    }

    public static ActivityManager.RunningAppProcessInfo getProcessInfo(Context context) {
        int pid = android.os.Process.myPid();
        return getProcessInfo(context, pid);
    }

    private static ActivityManager.RunningTaskInfo getTopTask(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, which is the top one, so an empty list means there is no task
        // to compare.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * A top task from another package always gives false. Below API 21 a matching package is
     * enough for true. Otherwise, or when no task is found, the answer comes from the process
     * importance.
     */
    public static boolean isCurrentTop(Context context, boolean def_val) {
        ActivityManager.RunningTaskInfo task = getTopTask(context);
        if (task != null) {
            String package_name = context.getPackageName();
            String top_package_name = task.topActivity.getPackageName();

            if (! package_name.equals(top_package_name)) return false;
            if (Build.VERSION.SDK_INT < 21) return true;
        }

        ActivityManager.RunningAppProcessInfo proc = getProcessInfo(context);
        // def_val is returned only when this pid is missing from the running-process list.
        if (proc == null) return def_val;

        return proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

} // class ProcessUtil
