/*
 * Runs the drafts screen under Robolectric, together with the trimming and file-picking screens it
 * opens, against a session client, a project workspace on disk and an in-memory media store. setUp
 * builds a fresh VideoSessionClientImpl in the static session field. The Factory given to each
 * page request and the Bootstrap fetcher both return that field. setUp also registers
 * MediaStoreProvider, so gallery queries see only the rows a test inserts. Helpers write minimal
 * movie files, save one-clip projects through ProjectConnection, and add gallery videos or
 * pictures. Tests then start DraftsActivity, click its views, pump the main looper with idle, and
 * pass started-for-result intents and their results between activities by hand, since Robolectric
 * only records started activities and does not launch them.
 */
package com.duanqu.qupai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.duanqu.qupai.engine.session.Bootstrap;
import com.duanqu.qupai.engine.session.ProjectOptions;
import com.duanqu.qupai.engine.session.SessionClientFactory;
import com.duanqu.qupai.engine.session.SessionPageRequest;
import com.duanqu.qupai.engine.session.UISettings;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.project.Clip;
import com.duanqu.qupai.project.Project;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.project.ProjectInfo;
import com.duanqu.qupai.project.ProjectUtil;
import com.duanqu.qupai.project.UIMode;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.sdk.app.VideoSessionClientImpl;
import com.duanqu.qupai.trim.VideoFileActivity;
import com.duanqu.qupai.trim.VideoInfoBean;
import com.duanqu.qupai.trim.VideoTrimActivity;
import com.duanqu.qupai.widget.android.widget.HListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The drafts screen as the recorder's gallery button opens it: saved projects and gallery videos.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftsActivityTest {

    static {
        // as the host's QupaiServiceImpl does
        for (String library : new String[]{"gnustl_shared", "qupai-media-thirdparty", "qupai-media-jni"}) {
            // Runs once, when the test class is initialised; if any of these libraries cannot be
            // loaded, the UnsatisfiedLinkError fails class initialisation and with it every test.
            System.loadLibrary(library);
        }
    }

    /**
     * Static because Factory and the Bootstrap fetcher hold no reference to the test instance;
     * setUp replaces it before each test, so no session carries over between tests.
     */
    private static VideoSessionClientImpl session;

    /**
     * Passed into every SessionPageRequest the tests build; it ignores the context and data it is
     * given and returns whatever session setUp last stored.
     */
    public static class Factory extends SessionClientFactory {
        @Override
        public VideoSessionClient createSessionClient(Context context, Serializable data) {
            return session;
        }
    }

    /** The gallery's media store: the rows the test inserts. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Kept in insertion order; setUp registers a new provider instance for each test, so the
         * list starts empty every time.
         */
        private final ArrayList<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Stores the values as given and returns the table URI it was called with, not a per-row
         * URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return uri; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /**
         * Ignores selection, arguments and sort order, so each query returns every inserted row in
         * insertion order, whichever table URI was used.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                // Fills each requested column by name; a column the row never had, such as
                // DATE_MODIFIED on a picture row, comes back as a null cell.
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Makes AsyncTask work run inline on the calling thread, so a single idle afterwards sees
        // its results; one test replaces this executor to hold the work back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        session = new VideoSessionClientImpl(app);
        // Default project options, UI settings and create info are all these tests rely on.
        session.setProjectOptions(ProjectOptions.builder().get());
        session.setUISettings(new UISettings());
        session.setCreateInfo(new VideoSessionCreateInfo.Builder().build());
        // as the host's QupaiServiceImpl hands it to the pages that ask Bootstrap
        Bootstrap.setVideoSessionClientFetcher(new Bootstrap.ServiceFetcher<VideoSessionClient>() {
            @Override
            public VideoSessionClient fetchService(Context context) {
                return session;
            }
        });
        // The ImageLoader singleton outlives a single test in the same JVM, and it is initialised
        // only the first time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        // the host starts the bound MediaServer; Robolectric needs its binder handed in
        BoundServices.bind(app, MediaServer.class);
        // Registered under MediaStore.AUTHORITY, so resolver calls on the MediaStore Video and
        // Images content URIs reach the in-memory provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private static void idle() {
        // Runs every task already posted to the main looper, including tasks those tasks post,
        // until the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A movie of the given length: just its header (ISO base media mvhd) and an empty mdat. */
    private static File movie(File file, int ms) throws Exception {
        // A 16-byte ftyp box, a 116-byte moov box holding a 108-byte mvhd, and an 8-byte empty
        // mdat: 140 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(16 + 116 + 8);
        b.putInt(16).put("ftypisom".getBytes()).putInt(0);
        b.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        // Version and flags, creation time and modification time are zero, then comes a timescale
        // of 1000, so the duration field counts milliseconds: for example, ms 3000 reads back as 3
        // seconds.
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(ms);
        // Skips the remaining 80 bytes of a version-0 mvhd, which hold rate, volume, matrix and
        // next track id; ByteBuffer.allocate leaves them zero.
        b.position(b.position() + 80);
        b.putInt(8).put("mdat".getBytes());
        // Creates any missing folders on the way to the file; Files.write then replaces any
        // existing file of that name.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** A project with one clip, saved as the recorder saves it. */
    private Uri save(int ms) throws Exception {
        ProjectConnection conn = new ProjectConnection(session.createWorkspace(app));
        // Lets whatever the new connection posted to the main looper run before a project is
        // created on it.
        idle();
        conn.createNewProject();
        Clip clip = new Clip();
        // The clip's source file is created inside the project through newFile, with the movie
        // length matching the clip duration set next.
        clip.src = movie(conn.newFile("primary", ".mov"), ms).getPath();
        clip.setDurationMilli(ms);
        conn.addClip(clip);
        conn.saveProject(UIMode.RECORDER);
        // Keeps two saves in a row at least two milliseconds apart, so their save times are never
        // equal.
        Thread.sleep(2);
        // The URI's path is the project file; its parent folder is the project's folder, which the
        // delete test relies on.
        return conn.getProjectUri();
    }

    private Activity startDrafts() {
        // An empty anonymous subclass that carries the Factory and no extra data.
        SessionPageRequest origin = new SessionPageRequest(new Factory(), null) {};
        // setup takes the activity through create, start, resume and becoming visible; idle then
        // lets the work it posted finish.
        Activity activity = Robolectric.buildActivity(DraftsActivity.class,
                new DraftsActivity.Request(origin).toIntent(app)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void savedDraftsAreListedNewestFirstAndTheChosenOneGoesBack() throws Exception {
        // Saved first with 3000 ms, then 2000 ms; the list must order by save time and not by
        // duration.
        Uri older = save(3000);
        Uri newer = save(2000);

        Activity activity = startDrafts();
        HListView list = activity.findViewById(R.id.hlist_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(newer, ((ProjectInfo) list.getAdapter().getItem(0)).getUri());
        assertEquals(older, ((ProjectInfo) list.getAdapter().getItem(1)).getUri());

        // Without any item being picked first, the preview click must return the first entry, the
        // newest draft.
        activity.findViewById(R.id.surface_view).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(newer, shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingADraftRemovesItsFolderAndItsListing() throws Exception {
        File dir = new File(save(2000).getPath()).getParentFile();
        Activity activity = startDrafts();

        // Deleting first asks for confirmation; the folder must still exist until the positive
        // button is clicked.
        activity.findViewById(R.id.btn_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dir.exists());
        // the workspace watcher reports the deletion on its own thread
        HListView list = activity.findViewById(R.id.hlist_view);
        // Polls for up to 200 rounds of 10 ms, about two seconds, running the main looper each
        // round so that the watcher's report, posted from its own thread, reaches the adapter.
        for (int i = 0; i < 200 && list.getAdapter().getCount() > 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A video of the gallery: its file and its media store row. */
    private File galleryVideo(String path, int ms) throws Exception {
        // Lands under the app's external files folder, so the path keeps its DCIM or Movies folder
        // name for the folder list.
        File video = movie(new File(app.getExternalFilesDir(null), path), ms);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, video.getPath());
        // The media store keeps this column in seconds, so lastModified milliseconds are divided
        // by 1000.
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, video.lastModified() / 1000);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return video;
    }

    @Test
    public void aGalleryVideoTrimmedToARangeBecomesTheOneClipOfANewProject() throws Exception {
        File video = galleryVideo("DCIM/clip.mp4", 10000);
        // Gives the shadow player a 10000 ms duration and no preparation delay for this path, so
        // the trimmer can prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));

        Activity drafts = startDrafts();
        drafts.findViewById(R.id.video).performClick();
        ShadowActivity.IntentForResult trim = shadowOf(drafts).getNextStartedActivityForResult();
        // The trimmer is built by hand from the intent the drafts screen tried to start for a
        // result.
        Activity trimmer = Robolectric.buildActivity(VideoTrimActivity.class, trim.intent).setup().get();
        idle();
        ((SeekBar) trimmer.findViewById(R.id.trim_start_bar)).setProgress(2000);
        ((SeekBar) trimmer.findViewById(R.id.trim_end_bar)).setProgress(5000);
        trimmer.findViewById(R.id.btn_next).performClick();
        idle();
        // The start bar at 2000 and the end bar at 5000 must have been accepted by the time
        // btn_next sets the result.
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());

        // Hands the trimmer's result back to the drafts screen as its onActivityResult for the
        // trim request.
        shadowOf(drafts).receiveResult(trim.intent, Activity.RESULT_OK, shadowOf(trimmer).getResultIntent());
        Uri uri = shadowOf(drafts).getResultIntent().getData();
        Project project = ProjectUtil.readProject(new File(uri.getPath()), session.getJSONSupport());
        assertEquals(1, project.getPrimaryTrack().getClipCount());
        Clip clip = project.getPrimaryTrack().getClip(0);
        // The trimmed range 2000 to 5000 leaves 5000 - 2000 = 3000 ms.
        assertEquals(3000, clip.getDurationMilli());
        assertTrue(new File(clip.src).isFile());
    }

    @Test
    public void theGalleryReadWhileTheScreenIsAwayShowsWhenItIsBack() throws Exception {
        galleryVideo("DCIM/clip.mp4", 3000);
        ArrayList<Runnable> reads = new ArrayList<>();
        // Queues each AsyncTask's work instead of running it, so the gallery read can be finished
        // while the screen is stopped.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        SessionPageRequest origin = new SessionPageRequest(new Factory(), null) {};
        ActivityController<DraftsActivity> drafts = Robolectric.buildActivity(DraftsActivity.class,
                new DraftsActivity.Request(origin).toIntent(app)).setup();
        drafts.pause().stop();
        // Completes the queued reads while the activity is stopped; their results must not be lost
        // before it resumes.
        reads.forEach(Runnable::run);
        drafts.restart().resume();
        idle();
        assertEquals(View.VISIBLE, drafts.get().findViewById(R.id.video).getVisibility());
    }

    @Test
    public void theFullListShowsAFolderSFilesAndThePickedOneGoesToTheTrimmer() throws Exception {
        galleryVideo("DCIM/a.mp4", 3000);
        File picked = galleryVideo("Movies/b.mp4", 3000);

        Activity drafts = startDrafts();
        drafts.findViewById(R.id.import_more).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(drafts).getNextStartedActivityForResult();
        Activity files = Robolectric.buildActivity(VideoFileActivity.class, pick.intent).setup().get();
        ListView dirs = files.findViewById(R.id.dir_list);
        GridView grid = files.findViewById(R.id.file_grid);
        // One folder entry for each folder that holds a video: DCIM and Movies.
        assertEquals(2, dirs.getAdapter().getCount());
        // Folder labels show the folder name followed by its file count in parentheses.
        assertEquals("Movies (1)", dirs.getAdapter().getItem(1));
        // Picks the Movies entry at position 1; the grid must then show only that folder's single
        // file.
        dirs.performItemClick(null, 1, 1);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent result = shadowOf(files).getResultIntent();
        assertEquals(picked.getPath(),
                ((VideoInfoBean) result.getSerializableExtra(VideoFileActivity.KEY_FILE)).getFilePath());

        // Once the picked file comes back, the drafts screen is expected to start the trimmer on
        // it.
        shadowOf(drafts).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals(VideoTrimActivity.class.getName(),
                shadowOf(drafts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachPickedGalleryPhotoMakesAPhotoProjectAndASquareOneGoesBack() throws Exception {
        File wide = galleryPicture("DCIM/wide.png", 40, 30);
        File square = galleryPicture("DCIM/square.png", 30, 30);
        SessionPageRequest origin = new SessionPageRequest(new Factory(), null) {};
        Intent intent = new DraftsActivity.Request(origin).toIntent(app)
                .putExtra("project_type", Project.TYPE_PHOTO);
        Activity drafts = Robolectric.buildActivity(DraftsActivity.class, intent).setup().get();
        idle();

        // a wide picture is kept in a project of its own, which the next pick replaces
        pickFromTheFullList(drafts, wide);
        // The 40 by 30 picture is not square, so the screen stays open and keeps the picture in a
        // project of its own.
        assertFalse(drafts.isFinishing());
        Uri kept = ((DraftsActivity) drafts).getClipManager().getProjectUri();
        pickFromTheFullList(drafts, square);
        // The square pick replaces the kept project and removes its file from disk.
        assertFalse(new File(kept.getPath()).exists());
        Uri uri = shadowOf(drafts).getResultIntent().getData();
        Project project = ProjectUtil.readProject(new File(uri.getPath()), session.getJSONSupport());
        assertEquals(Project.TYPE_PHOTO, project.getType());
        assertTrue(project.getPhotoFile().isFile());
    }

    private File galleryPicture(String path, int width, int height) throws Exception {
        File picture = new File(app.getExternalFilesDir(null), path);
        picture.getParentFile().mkdirs();
        // A new BufferedImage is all black; only its width and height matter to these tests.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, picture.getPath());
        // Unlike gallery videos, the row carries no DATE_MODIFIED, so the provider returns null
        // for that column.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return picture;
    }

    private void pickFromTheFullList(Activity drafts, File picture) {
        drafts.findViewById(R.id.import_more).performClick();
        // Skips the file screen itself and answers the pick request with the result that screen
        // sets for a chosen file.
        Intent pick = shadowOf(drafts).getNextStartedActivityForResult().intent;
        shadowOf(drafts).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(VideoFileActivity.KEY_FILE, new VideoInfoBean(picture.getPath())));
        idle();
    }

    @Test
    public void aFileThatIsNoVideoIsRefused() throws Exception {
        File text = new File(app.getExternalFilesDir(null), "notes.txt");
        Files.write(text.toPath(), "not a movie".getBytes());
        SessionPageRequest origin = new SessionPageRequest(new Factory(), null) {};

        Activity trimmer = Robolectric.buildActivity(VideoTrimActivity.class,
                new VideoTrimActivity.Request(origin).setPath(text.getPath()).toIntent(app)).setup().get();
        // Setup alone must be enough for the trimmer to refuse the file, finish and show the
        // import failure toast.
        assertTrue(trimmer.isFinishing());
        assertEquals(app.getString(R.string.qupai_video_import_failure), ShadowToast.getTextOfLatestToast());
    }
}
