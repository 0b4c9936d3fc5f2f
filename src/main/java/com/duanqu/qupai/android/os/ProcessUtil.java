/*
 * Reads details of the running process from ActivityManager, matching entries by pid, and decides
 * whether the app is in the foreground. The foreground check first compares the package of the top
 * running task with this app's package, then falls back to the importance of this process's entry
 * in the running-process list.
 */
package com.duanqu.qupai.android.os;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

/**
 * 进程信息工具类
 */
public final class ProcessUtil {
    private static final String TAG = "ProcessUtil";

    /**
     * @param context Context
     * @return Process Name
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();

        String command_line = getCommandLine(pid);
        if (command_line != null) return command_line;

        return getProcessName(context, pid);
    }

    public static String getProcessShortName(Context context) {
        String name = getProcessName(context);
        if (name == null) return name;

        final String package_name = context.getPackageName();
        // Keeps the separator: for package "com.a" and name "com.a:push" the result is ":push",
        // while a name without the colon suffix comes back whole.
        if(name.startsWith(package_name + ":")) {
            return name.substring(package_name.length());
        }

        return name;
    }

    public static String getProcessName(Context context, int pid) {
        final ActivityManager.RunningAppProcessInfo proc_info = getProcessInfo(context, pid);
        // Null when no running process entry carries this pid.
        if(proc_info == null) return null;
        return proc_info.processName;
    }

    public static String getCommandLine(int pid) {
        return "";
    }

    public static ActivityManager.RunningAppProcessInfo getProcessInfo(Context context, int pid) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am
                .getRunningAppProcesses()) {
            // The first entry whose pid matches is returned; the loop ends with null if none does.
            if (info.pid == pid) {
                return info;
            }
        }
        return null;
    }

    public static ActivityManager.RunningAppProcessInfo getProcessInfo(Context context) {
        return getProcessInfo(context, android.os.Process.myPid());
    }

    private static ActivityManager.RunningTaskInfo getTopTask(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent, and an empty list yields null.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public static boolean isCurrentTop(Context context, boolean def_val) {

        {
            ActivityManager.RunningTaskInfo task = getTopTask(context);
            if (task != null) {
                final String package_name = context.getPackageName();
                final String top_package_name = task.topActivity.getPackageName();
                // A different package on top answers false at once; below Lollipop a matching
                // package is enough, otherwise the process importance decides.
                if (!package_name.equals(top_package_name)) { return false; }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true; // don't need check
            }
        }

        ActivityManager.RunningAppProcessInfo proc = getProcessInfo(context);
        // With no entry found for this process, the caller's default is returned.
        if (proc == null) return def_val;
        return proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
