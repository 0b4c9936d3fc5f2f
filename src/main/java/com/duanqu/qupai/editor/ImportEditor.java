/*
 * Reads the file paths of one media-store collection on a background AsyncTask, newest modified
 * first, and keeps them with a per-folder summary and a current path. The constructor wires the
 * import_more view and starts the load at once. The listener must be set before the result is
 * posted, because onPostExecute calls it without a null check. dataList and dirList are published
 * together on the main thread. removeVideo edits the same lists in place and picks a new current
 * path. cancelTask marks the load as abandoned for callers that check isTaskCancel.
 */
package com.duanqu.qupai.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.trim.VideoDirBean;
import com.duanqu.qupai.trim.VideoInfoBean;
import com.duanqu.qupai.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists the gallery videos from the media store, newest first, grouped by folder, and keeps the
 * current one. Loading starts at construction; the listener hears onVideoSort when the list has a
 * current file to show, then onCompelete. The R.id.import_more view asks for the full list
 * (onPlayCurrent(null)).
 */
public class ImportEditor {

    public interface ImportListener {
        void onCompelete(boolean hasVideo);

        void onPlayCurrent(String path);

        void onVideoSort();
    }

    /**
     * Both stay null until the media store has been read.
     */
    public ArrayList<VideoInfoBean> dataList;
    public ArrayList<VideoDirBean> dirList;

    private final Context _Context;
    private final Uri _ContentUri;
    private ImportListener _Listener;
    private String _CurrentPath;
    /**
     * Set by cancelTask and never reset. An AsyncTask runs only once, so a cancelled load is not
     * restarted by this class.
     */
    private boolean _TaskCancel;
    private final LoadTask _Task = new LoadTask();

    public ImportEditor(View root) {
        this(root, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    protected ImportEditor(View root, Uri content_uri) {
        _Context = root.getContext();
        _ContentUri = content_uri;
        root.findViewById(R.id.import_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _Listener.onPlayCurrent(null);
            }
        });
        _Task.execute();
    }

    public void setListener(ImportListener listener) {
        _Listener = listener;
    }

    public VideoInfoBean getCurrentList() {
        // An unloaded list, no current path or no matching path all give null. Paths are compared
        // with equals, and the first bean with that path wins.
        if (dataList == null || _CurrentPath == null) {
            return null;
        }
        for (VideoInfoBean bean : dataList) {
            if (bean.getFilePath().equals(_CurrentPath)) {
                return bean;
            }
        }
        return null;
    }

    public String getCurrentPath() {
        return _CurrentPath;
    }

    public void setCurrentPath(String path) {
        _CurrentPath = path;
    }

    /**
     * Deletes the file, drops it from the lists and the media store, and makes the next file (or
     * the one before it, when it was the last) current.
     */
    public void removeVideo(VideoInfoBean bean) {
        // indexOf relies on VideoInfoBean.equals. A bean that is not found leaves both the file
        // and the lists untouched.
        int index = dataList.indexOf(bean);
        if (index < 0) {
            return;
        }
        final File file = new File(bean.getFilePath());
        file.delete();
        FileUtils.scanFile(_Context, file);

        dataList.remove(index);
        // The folder summary is rebuilt from the remaining list rather than decremented, so a
        // folder whose last file was removed drops out of dirList.
        dirList = groupByDir(dataList);

        if (dataList.isEmpty()) {
            _CurrentPath = null;
        } else {
            // Example: removing index 2 of 5 leaves 4 files, and index 2 (formerly 3) becomes
            // current. Removing index 4 of 5 gives min(4, 3) = 3, the file before it.
            _CurrentPath = dataList.get(Math.min(index, dataList.size() - 1)).getFilePath();
        }
    }

    public void cancelTask() {
        _TaskCancel = true;
        // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the lists can
        // stay null. Passing false lets a running query finish without interruption.
        _Task.cancel(false);
    }

    public boolean isTaskCancel() {
        return _TaskCancel;
    }

    private ArrayList<VideoInfoBean> query() {
        final ArrayList<VideoInfoBean> list = new ArrayList<VideoInfoBean>();
        final ContentResolver resolver = _Context.getContentResolver();
        // Only the DATA column, the file path, is read. Sorting by DATE_MODIFIED descending puts
        // the most recently modified file at index 0.
        final Cursor cursor = resolver.query(_ContentUri,
                new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        // No media store provider gives no cursor.
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(new VideoInfoBean(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Folders in the order of their newest file.
     */
    private static ArrayList<VideoDirBean> groupByDir(ArrayList<VideoInfoBean> list) {
        // LinkedHashMap keeps first-insertion order, and the input is newest first. Example: a/1,
        // b/2, a/3 gives [a with count 2, b with count 1].
        final LinkedHashMap<String, VideoDirBean> dirs = new LinkedHashMap<String, VideoDirBean>();
        for (VideoInfoBean bean : list) {
            final String dir_path = bean.getDirPath();
            VideoDirBean dir = dirs.get(dir_path);
            if (dir == null) {
                dir = new VideoDirBean(dir_path);
                dirs.put(dir_path, dir);
            }
            dir.setCount(dir.getCount() + 1);
        }
        return new ArrayList<VideoDirBean>(dirs.values());
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<VideoInfoBean>> {

        private ArrayList<VideoDirBean> _Dirs;

        @Override
        protected ArrayList<VideoInfoBean> doInBackground(Void... params) {
            final ArrayList<VideoInfoBean> list = query();
            // Grouping also runs on the worker thread. The result waits in _Dirs until
            // onPostExecute publishes it along with the list.
            _Dirs = groupByDir(list);
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoInfoBean> list) {
            // Runs on the main thread, so UI code never sees dataList set while dirList is still
            // the old value.
            dataList = list;
            dirList = _Dirs;
            if (!list.isEmpty()) {
                // The newest file becomes current before onVideoSort, which reads it through
                // getCurrentPath.
                _CurrentPath = list.get(0).getFilePath();
                _Listener.onVideoSort();
            }
            // When the collection is empty, onVideoSort is skipped and this is the only call the
            // listener gets.
            _Listener.onCompelete(!list.isEmpty());
        }
    }
}
