/*
 * Runs every download on one background thread, so category and single-item requests queue and run
 * in order. Each goes through fetch, which downloads the zip, unpacks it and sets the item's local
 * path. Requests are keyed by id in _CategoryIds and _ResourceIds: a repeat while one is pending
 * is dropped, and the id is freed only in the final main-thread post. Listener calls are posted to
 * the main looper in order, so progress updates arrive before the completion; repository updates
 * are made there too.
 */
package com.duanqu.qupai.editor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.duanqu.qupai.asset.AbstractDownloadManager;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryInternal;
import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.bean.ResourceItem;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads fonts and DIY overlays (one at a time, or a whole DIY category) from the asset
 * server: each resource is a zip, unpacked into a folder of its own under the download folder,
 * and then recorded in the repository. Callbacks arrive on the main thread, except the
 * decompression ones, which come from the download thread. Progress is reported as (id,
 * percent).
 */
public class AssetDownloadManagerImpl extends AbstractDownloadManager {

    private static final String TAG = "AssetDownload";

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The repository records what was downloaded, so it is one with downloads.
     */
    @Inject
    public AssetDownloadManagerImpl(AssetRepository repo) {
        // An injected repository that is not an AssetRepositoryInternal throws ClassCastException
        // here.
        _Repo = (AssetRepositoryInternal) repo;
    }

    /**
     * The folder downloads are unpacked in; null when the storage is not there.
     */
    public static File getResourcesUnzipPath(Context context) {
        return FileUtils.getResourcesUnzipPath(context);
    }

    /**
     * The folder of a resource: fonts are looked for in Shop_Font_ID.
     */
    static File getResourceDir(File dir, ResourceItem item) {
        // Example: a type 5 item with id 12 lives in dir/Shop_Font_12, and an item of any other
        // type with that id lives in dir/Shop_Paster_12.
        return new File(dir, (item.getResourceType() == 5 ? "Shop_Font_" : "Shop_Paster_") + item.getId());
    }

    @Override
    public void setListener(DownloadCategoryListener downloadListener) {
        _CategoryListener = downloadListener;
    }

    @Override
    public void setResourcesListener(ResourceDownloadListener downloadListener) {
        _ResourceListener = downloadListener;
    }

    @Override
    public Set<Integer> getDownloadCategoryIds() {
        synchronized (_CategoryIds) {
            // A copy made under the lock, so the caller can iterate it while downloads add and
            // remove ids.
            return new HashSet<>(_CategoryIds);
        }
    }

    @Override
    public boolean isCategoryDownloading(int id) {
        synchronized (_CategoryIds) {
            return _CategoryIds.contains(id);
        }
    }

    @Override
    public void registProgressListener(int id, ProgressListener progressListener) {
        // Read only by category downloads, keyed by category id; a second registration for the
        // same id replaces the first.
        _ProgressListeners.put(id, progressListener);
    }

    @Override
    public void unRegistProgressListener(int id) {
        _ProgressListeners.remove(id);
    }

    @Override
    public void registItemCompletedListener(int id, OnItemDownloadCompleted onItemDownloadCompleted) {
        // Also keyed by category id, and told once for each item of that category's download.
        _ItemListeners.put(id, onItemDownloadCompleted);
    }

    @Override
    public void unRegistItemCompletedListener(int id) {
        _ItemListeners.remove(id);
    }

    /**
     * No download is ever stopped.
     */
    @Override
    public boolean isStopped() {
        return false;
    }

    /**
     * Downloads the items of a category that are not here yet. The category is downloading
     * (isLocal 2) meanwhile, and then fully (1), partly (3) or not at all (0) downloaded; the
     * last reports a failure.
     */
    @Override
    public void downloadPasterCategory(final List<ResourceItem> downloadItems, final DIYOverlayCategory category,
                                       Context context, final String pasterDir) {
        synchronized (_CategoryIds) {
            // add returns false when the category is already downloading, so a repeat request is
            // dropped without any callback.
            if (!_CategoryIds.add(category.id)) {
                return;
            }
        }
        // Set on the calling thread before anything is queued, so the caller sees 2 at once.
        category.isLocal = 2;
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                if (_CategoryListener != null) {
                    _CategoryListener.onDownloadStart(category);
                }
            }
        });

        _Executor.execute(new Runnable() {
            @Override
            public void run() {
                // An empty list skips the loop and ends with saved == count, so it finishes as
                // fully downloaded (1) without any progress update.
                final int count = downloadItems.size();
                int done = 0;
                int saved = 0;
                for (final ResourceItem item : downloadItems) {
                    final boolean fetched;
                    final boolean success;
                    // An item that already has a local path counts as saved, without a fetch and
                    // without a repository update.
                    if (item.getLocalPath() != null) {
                        fetched = false;
                        success = true;
                    } else {
                        // No progress or decompress listener here: category progress is counted
                        // per item, not per byte.
                        fetched = fetch(item, pasterDir, null, null);
                        success = fetched;
                    }
                    if (success) {
                        saved++;
                    }
                    done++;
                    // Example: 3 items report 33, 66 and 100.
                    final int progress = done * 100 / count;
                    _Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only freshly fetched items are written back to the repository; the
                            // item listener hears of every item, failures included.
                            if (fetched) {
                                _Repo.updateResourceItem(item);
                            }
                            OnItemDownloadCompleted item_listener = _ItemListeners.get(category.id);
                            if (item_listener != null) {
                                item_listener.onItemDownloadCompleted(item, category.id, success);
                            }
                            ProgressListener progress_listener = _ProgressListeners.get(category.id);
                            if (progress_listener != null) {
                                progress_listener.onProgressUpdate(category.id, progress);
                            }
                        }
                    });
                }

                // Example: with 4 items, 4 saved gives 1, 2 saved gives 3 and none gives 0.
                final int is_local = saved == count ? 1 : saved > 0 ? 3 : 0;
                _Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Freed on the main thread after the item posts, so isCategoryDownloading
                        // stays true until the category's state is final, and only then can a new
                        // request start.
                        synchronized (_CategoryIds) {
                            _CategoryIds.remove(category.id);
                        }
                        category.isLocal = is_local;
                        // The editor is updated even when there is no category listener; only the
                        // callbacks are skipped.
                        _Repo.getEditor().updatePaster(category);
                        if (_CategoryListener == null) {
                            return;
                        }
                        if (is_local == 0) {
                            _CategoryListener.onDownloadFailed(category);
                        } else {
                            _CategoryListener.onDownloadCompleted(category, is_local == 1);
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads one font or DIY overlay. The listeners given here hear of it, and so does the
     * manager's resource listener.
     */
    @Override
    public void downloadResourcesItem(Context context, final ResourceItem item, View mBtnDownload, final String dir,
                                      final ResourceDownloadListener downLoadListener,
                                      final ProgressListener progressListener,
                                      final ResourceDecompressListener decompressListener) {
        synchronized (_ResourceIds) {
            // A second request for an item already being downloaded is dropped, and its listeners
            // are never called.
            if (!_ResourceIds.add(item.getId())) {
                return;
            }
        }
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                if (downLoadListener != null) {
                    downLoadListener.onDownloadStart(item);
                }
                // The manager-wide listener also hears of it, unless it is the same object as the
                // one passed in, so no listener is told twice.
                if (_ResourceListener != null && _ResourceListener != downLoadListener) {
                    _ResourceListener.onDownloadStart(item);
                }
            }
        });

        _Executor.execute(new Runnable() {
            @Override
            public void run() {
                // fetch posts the progress to the main thread, while the decompress callbacks run
                // here.
                final boolean success = fetch(item, dir, progressListener, decompressListener);
                _Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (_ResourceIds) {
                            _ResourceIds.remove(item.getId());
                        }
                        // The repository is updated before the listeners run, so they see the item
                        // recorded.
                        if (success) {
                            _Repo.updateResourceItem(item);
                        }
                        if (downLoadListener != null) {
                            if (success) {
                                downLoadListener.onDownloadCompleted(item);
                            } else {
                                downLoadListener.onDownloadFailed(item);
                            }
                        }
                        if (_ResourceListener != null && _ResourceListener != downLoadListener) {
                            if (success) {
                                _ResourceListener.onDownloadCompleted(item);
                            } else {
                                _ResourceListener.onDownloadFailed(item);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * On the download thread: downloads the item's zip and unpacks it into the item's folder,
     * which becomes its local path. False when either fails.
     */
    private boolean fetch(final ResourceItem item, String dir, final ProgressListener progressListener,
                          ResourceDecompressListener decompressListener) {
        // A null folder fails at once, with no download or decompress callbacks.
        if (dir == null) {
            Log.e(TAG, "no download folder for " + item.getResourceUrl());
            return false;
        }
        final File target = getResourceDir(new File(dir), item);
        // The zip sits beside the target folder, e.g. dir/Shop_Paster_7.zip next to
        // dir/Shop_Paster_7.
        final File zip = new File(dir, target.getName() + ".zip");
        try {
            download(ServerSettings.url(item.getResourceUrl()), zip, new Progress() {
                @Override
                public void onProgress(final int percent) {
                    _Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressListener != null) {
                                // The item id is narrowed to int for the listener.
                                progressListener.onProgressUpdate((int) item.getId(), percent);
                            }
                        }
                    });
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "download failed: " + item.getResourceUrl(), e);
            // Removes a partial file; after an HTTP error the file may not exist, and delete then
            // just returns false.
            zip.delete();
            return false;
        }

        if (decompressListener != null) {
            decompressListener.onResourceDecompressStart(item.getId());
        }
        try {
            unzip(zip, target);
        } catch (IOException e) {
            Log.e(TAG, "unzip failed: " + zip, e);
            if (decompressListener != null) {
                decompressListener.onResourceDecompressFailed(item.getId());
            }
            return false;
        } finally {
            // The zip is deleted whether unpacking succeeded or failed; after a failure the folder
            // may hold only part of the files.
            zip.delete();
        }
        if (decompressListener != null) {
            decompressListener.onResourceDecompressCompleted(item.getId());
        }

        // Set here on the download thread; the repository records it only in the later main-thread
        // post.
        item.setLocalPath("file://" + target.getAbsolutePath());
        return true;
    }

    private interface Progress {
        void onProgress(int percent);
    }

    private static void download(String url, File file, Progress progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each limit is 15 s and applies to connecting and to every single read, not to the whole
        // transfer.
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            // -1 when the server sends no length, and then no progress is reported.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                int last = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (total > 0) {
                        // Computed in long so received × 100 cannot overflow, and reported only
                        // when the whole percent changes; for 200000 bytes, a first read of 8192
                        // bytes reports 4.
                        int percent = (int) (received * 100 / total);
                        if (percent != last) {
                            progress.onProgress(percent);
                            last = percent;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Unpacks into a fresh folder; an entry that would land outside it fails the unpacking.
     */
    private static void unzip(File zip, File dir) throws IOException {
        // Any earlier copy of the folder is deleted first, so files left from an earlier download
        // do not remain.
        FileUtils.deleteDirectory(dir);
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The trailing separator keeps a sibling such as Shop_Paster_12x from passing the prefix
        // test for Shop_Paster_12.
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made for every file, since a zip need not list its folders as
                // entries.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private final AssetRepositoryInternal _Repo;

    /**
     * Posts to the main thread; all repository updates and every listener call except the
     * decompress ones go through it.
     */
    private final Handler _Handler = new Handler(Looper.getMainLooper());

    /**
     * One thread, so downloads never overlap; a daemon thread, so it does not keep the process
     * alive.
     */
    private final ExecutorService _Executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AssetDownload");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Read in main-thread posts, so the listener that is set when a post runs is the one called.
     */
    private DownloadCategoryListener _CategoryListener;
    private ResourceDownloadListener _ResourceListener;

    /**
     * Ids with a download queued or running; guarded by synchronizing on the set itself.
     */
    private final Set<Integer> _CategoryIds = new HashSet<>();
    private final Set<Long> _ResourceIds = new HashSet<>();

    private final Map<Integer, ProgressListener> _ProgressListeners = new HashMap<>();
    private final Map<Integer, OnItemDownloadCompleted> _ItemListeners = new HashMap<>();
}
