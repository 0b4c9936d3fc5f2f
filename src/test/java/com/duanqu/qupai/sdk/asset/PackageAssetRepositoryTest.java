/*
 * Exercises PackageAssetRepository, which serves the assets shipped in the app package and records
 * downloads into them. Each test gets a fresh repository and its download manager, a StandInServer
 * whose base URL is published through the ServerSettings system property, and a connected
 * AssetRepositoryClient whose listener logs each changed kind into heard. Tests look up shipped
 * items by kind, group and id, add host music, download a DIY overlay category and a font from the
 * server, and check that a download with the server stopped leaves nothing marked local.
 */
package com.duanqu.qupai.sdk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.duanqu.qupai.Await;
import com.duanqu.qupai.asset.AbstractDownloadManager;
import com.duanqu.qupai.asset.AssetGroup;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.bean.ResourceItem;
import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageAssetRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private PackageAssetRepository repo;
    private AbstractDownloadManager manager;
    private StandInServer server;
    private final List<AssetRepository.Kind> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        repo = new PackageAssetRepository(context.getAssets());
        // The cast relies on the repository handing out an AbstractDownloadManager, whose listener
        // and download calls the tests drive directly.
        manager = (AbstractDownloadManager) repo.getDownloadManager();
        server = StandInServer.start();
        // Points downloads at this test's server through the system property; tearDown clears it
        // so no later test reaches a stopped server.
        System.setProperty(ServerSettings.PROPERTY, server.getBaseUrl());
        AssetRepositoryClient client = new AssetRepositoryClient(repo);
        // Only SOUND and DIY are subscribed, so heard records notices for those two kinds and
        // nothing else; both listeners are added before connect.
        AssetRepositoryClient.Listener listener = (c, kind) -> heard.add(kind);
        client.addListener(AssetRepository.Kind.SOUND, listener);
        client.addListener(AssetRepository.Kind.DIY, listener);
        client.connect();
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerSettings.PROPERTY);
        // By the time this runs, aDownloadFailsWhenTheServerIsDown has already stopped the server
        // once.
        server.stop();
    }

    @Test
    public void theShippedAssetsAreFoundByKindTypeAndId() {
        assertEquals(2, repo.find(AssetRepository.Kind.MV).size());
        AssetInfo mv = repo.resolveAsset(new AssetID(PackageAssetRepository.TYPE_MV, 2));
        assertEquals("assets://Qupai/mv/2", mv.getContentURIString());
        assertEquals(mv, repo.find(AssetRepository.Kind.MV, 2));
        assertNull(repo.resolveAsset(new AssetID(PackageAssetRepository.TYPE_MV, 99)));
        // Group 80 is a shipped DIY category whose first item's media lies under
        // Qupai/paster/8001, so item ids and group ids differ.
        assertEquals("assets://Qupai/paster/8001/content.mkv",
                repo.findGroup(AssetRepository.Kind.DIY, 80).get(0).getContent().getMediaURIString());
    }

    @Test
    public void addedMusicIsListedAndTheChoosersHearOfIt() {
        // Music added at run time keeps the given id and path: the bundle's media URI is the plain
        // file path, with no scheme put in front.
        repo.addMusic(42, "Host song", "/sdcard/music/host.mp3");

        AssetInfo added = repo.find(AssetRepository.Kind.SOUND, 42);
        assertEquals("Host song", added.getTitle());
        assertTrue(repo.find(AssetRepository.Kind.SOUND).contains(added));
        assertEquals("/sdcard/music/host.mp3",
                repo.resolveAssetBundle(new AssetID(PackageAssetRepository.TYPE_SOUND, 42)).getMediaURIString());
        // Exactly one SOUND notice arrives and no DIY notice, since only the music list changed.
        assertEquals(List.of(AssetRepository.Kind.SOUND), heard);
    }

    @Test
    public void aDownloadedPackLandsAndUnlocks() throws Exception {
        DIYOverlayCategory pack = category(1001);
        CategoryResult result = new CategoryResult();
        manager.setListener(result);
        // The items are built from the category's own group, as the chooser would send them, and
        // are written into the temporary folder.
        manager.downloadPasterCategory(items(1001), pack, context, tmp.getRoot().getAbsolutePath());
        // Waits for either callback; success then holds the flag passed to onDownloadCompleted.
        Await.until(() -> result.completed || result.failed);

        assertTrue(result.success);
        // The category object taken from the repository is itself moved to DOWNLOAD_COMPLETED, so
        // no fresh lookup is needed to see the change.
        assertEquals(AbstractDownloadManager.DOWNLOAD_COMPLETED, pack.isLocal);
        assertTrue(heard.contains(AssetRepository.Kind.DIY));
        for (AssetInfo info : repo.findGroup(AssetRepository.Kind.DIY, 1001)) {
            assertTrue(((VideoEditBean) info).isLocal);
            assertTrue(new File(info.getContent().getMediaURIString().substring("file://".length())).isFile());
        }
    }

    @Test
    public void aDownloadedFontIsUsable() throws Exception {
        // Font 3 is listed by the repository but not yet on disk, so the resolver reports it
        // missing until downloaded.
        assertFalse(repo.getFontResolver().isFontExit(3));
        ResourceItem font = new ResourceItem();
        font.setId(3);
        font.setResourceType(PackageAssetRepository.TYPE_FONT);
        // The URL comes from the repository's own listing of font 3, the one the server answers
        // for.
        font.setResourceUrl(((VideoEditBean) repo.find(AssetRepository.Kind.FONT, 3)).resourceUrl);
        final boolean[] done = new boolean[1];
        AbstractDownloadManager.ResourceDownloadListener listener = new AbstractDownloadManager.ResourceDownloadListener() {
            @Override
            public void onDownloadStart(ResourceItem item) {
            }

            @Override
            public void onDownloadFailed(ResourceItem item) {
                throw new AssertionError("the font is on the server");
            }

            @Override
            public void onDownloadCompleted(ResourceItem item) {
                done[0] = true;
            }
        };
        // Completion is signalled only through the listener; the null arguments are options this
        // download runs without.
        manager.downloadResourcesItem(context, font, null, tmp.getRoot().getAbsolutePath(), listener, null, null);
        Await.until(() -> done[0]);

        assertTrue(repo.getFontResolver().isFontExit(3));
        // Once the file has landed, the same resolver answers both queries with no refresh call.
        assertTrue(repo.getFontResolver().getTypefaceByFont(3) != null);
    }

    @Test
    public void aDownloadFailsWhenTheServerIsDown() throws Exception {
        // Stopped before the request, so every connection the download makes fails.
        server.stop();
        DIYOverlayCategory pack = category(1001);
        CategoryResult result = new CategoryResult();
        manager.setListener(result);
        manager.downloadPasterCategory(items(1001), pack, context, tmp.getRoot().getAbsolutePath());
        Await.until(() -> result.completed || result.failed);

        assertTrue(result.failed);
        // After the failure the category stays at DOWNLOAD_NOT and item 100101 of category 1001
        // stays not local, so nothing is left half marked.
        assertEquals(AbstractDownloadManager.DOWNLOAD_NOT, pack.isLocal);
        assertFalse(((VideoEditBean) repo.find(AssetRepository.Kind.DIY, 100101)).isLocal);
    }

    /**
     * Looks the group up by id in the repository's DIY group list and fails the test at once if it
     * is absent, instead of returning null.
     */
    private DIYOverlayCategory category(int id) {
        for (AssetGroup group : repo.getGroupList(AssetRepository.Kind.DIY)) {
            if (group.getGroupId() == id) {
                return (DIYOverlayCategory) group;
            }
        }
        throw new AssertionError("no category " + id);
    }

    /**
     * As the DIY chooser packs a category's overlays.
     */
    private List<ResourceItem> items(int category_id) {
        // Each item copies id, category id and resource URL from the listed bean, in the order
        // findGroup returns them.
        List<ResourceItem> list = new ArrayList<>();
        for (AssetInfo info : repo.findGroup(AssetRepository.Kind.DIY, category_id)) {
            VideoEditBean bean = (VideoEditBean) info;
            ResourceItem item = new ResourceItem();
            item.setId(bean.getID());
            item.setCategoryId(bean.getGroupID());
            item.setResourceUrl(bean.resourceUrl);
            list.add(item);
        }
        return list;
    }

    /**
     * The flags are volatile so that values written by the manager's callbacks are seen by Await
     * polling from the test thread.
     */
    private static class CategoryResult implements AbstractDownloadManager.DownloadCategoryListener {
        volatile boolean completed;
        volatile boolean success;
        volatile boolean failed;

        @Override
        public void onDownloadStart(DIYOverlayCategory overlay) {
        }

        @Override
        public void onDownloadCompleted(DIYOverlayCategory overlay, boolean completed) {
            // success keeps the flag passed with completion, while completed only says that this
            // callback came.
            this.success = completed;
            this.completed = true;
        }

        @Override
        public void onDownloadFailed(DIYOverlayCategory overlay) {
            failed = true;
        }
    }
}
