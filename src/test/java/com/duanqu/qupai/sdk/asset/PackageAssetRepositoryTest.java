package com.duanqu.qupai.sdk.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.duanqu.qupai.asset.AbstractDownloadManager;
import com.duanqu.qupai.asset.AssetBundleAccess;
import com.duanqu.qupai.asset.AssetGroup;
import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.asset.AssetInfo;
import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.asset.AssetRepositoryClient;
import com.duanqu.qupai.bean.DIYOverlayCategory;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.ResourceItem;
import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.http.ServerSettings;
import com.duanqu.qupai.stage.resource.MVTemplate;
import com.duanqu.qupai.stubs.server.AssetStandInServer;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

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
    private AssetStandInServer server;

    @Before
    public void setUp() throws Exception {
        repo = new PackageAssetRepository(context.getAssets());
        server = AssetStandInServer.start(new File(AssetStandInServer.DEFAULT_ROOT));
        System.setProperty(ServerSettings.PROPERTY, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerSettings.PROPERTY);
        server.stop();
    }

    @Test
    public void looksUpTheShippedAssetsByKindTypeAndId() {
        assertEquals(2, repo.find(AssetRepository.Kind.SOUND).size());
        assertEquals(2, repo.find(AssetRepository.Kind.MV).size());
        assertEquals(1, repo.find(AssetRepository.Kind.FILTER).size());
        assertEquals(2, repo.find(AssetRepository.Kind.FONT).size());

        AssetInfo mv = repo.resolveAsset(new AssetID(PackageAssetRepository.TYPE_MV, 2));
        assertEquals("Black and white", mv.getTitle());
        assertEquals("assets://Qupai/mv/2", mv.getContentURIString());
        assertEquals("qupai-assets://?type=7&id=2", mv.getURIString());
        assertEquals("assets://Qupai/mv/2/music.wav",
                AssetBundleAccess.getMVSound(repo.resolveAssetBundle(mv.getAssetID())));
        // the MV's music is an asset of its own, under the MV's id
        assertEquals("assets://Qupai/mv/2/music.wav",
                repo.resolveAssetBundle(new AssetID(PackageAssetRepository.TYPE_MV_MUSIC, 2)).getMediaURIString());
        assertNull(repo.resolveAsset(new AssetID(PackageAssetRepository.TYPE_MV, 99)));

        assertEquals("Placeholder", repo.find(AssetRepository.Kind.FONT, 2).getTitle());
        assertEquals(PackageAssetRepository.GROUP_FONT, repo.find(AssetRepository.Kind.FONT, 2).getGroupID());
        assertNotNull(repo.getFontResolver().getTypefaceByFont(2));
        assertTrue(repo.getFontResolver().isFontExit(2));
        assertFalse(repo.getFontResolver().isFontExit(3));

        List<? extends AssetGroup> groups = repo.getGroupList(AssetRepository.Kind.DIY);
        assertEquals(2, groups.size());
        assertEquals(80, groups.get(0).getGroupId());
        List<? extends AssetInfo> basic = repo.findGroup(AssetRepository.Kind.DIY, 80);
        assertEquals(1, basic.size());
        assertEquals("assets://Qupai/paster/8001/content.mkv", basic.get(0).getContent().getMediaURIString());
        assertEquals(8001, repo.find(AssetRepository.Kind.DIY, 8001).getID());
        // not downloaded yet: no content
        assertNull(repo.find(AssetRepository.Kind.DIY, 100101).getContentURIString());
    }

    /**
     * What the scene factory reads from the shipped folders: the overlays' and the MVs' and
     * filters' config.json.
     */
    @Test
    public void theShippedConfigsRead() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        for (String overlay : new String[]{"Qupai/paster/8001", "Qupai/paster/text_sample"}) {
            DynamicImage image = mapper.readValue(context.getAssets().open(overlay + "/config.json"), DynamicImage.class);
            assertTrue(overlay, image.validate());
        }
        DynamicImage text = mapper.readValue(context.getAssets().open("Qupai/paster/text_sample/config.json"), DynamicImage.class);
        assertEquals(0, text.type);
        assertEquals(0xFFFFFFFF, text.getTextColor());

        for (AssetRepository.Kind kind : new AssetRepository.Kind[]{AssetRepository.Kind.MV, AssetRepository.Kind.FILTER}) {
            for (AssetInfo info : repo.find(kind)) {
                String path = info.getContentURIString().substring("assets://".length()) + "/config.json";
                MVTemplate template = mapper.readValue(context.getAssets().open(path), MVTemplate.class);
                assertTrue(path, template.validate());
            }
        }
    }

    @Test
    public void addedMusicIsListedAndTheClientsHearOfIt() {
        AssetRepositoryClient client = new AssetRepositoryClient(repo);
        final List<AssetRepository.Kind> heard = new ArrayList<>();
        client.addListener(AssetRepository.Kind.SOUND, new AssetRepositoryClient.Listener() {
            @Override
            public void onDataChange(AssetRepositoryClient c, AssetRepository.Kind cat) {
                heard.add(cat);
            }
        });
        client.connect();

        repo.addMusic(42, "Host song", "/sdcard/music/host.mp3");

        List<? extends AssetInfo> music = client.find(AssetRepository.Kind.SOUND);
        assertEquals(3, music.size());
        AssetInfo added = repo.find(AssetRepository.Kind.SOUND, 42);
        assertEquals("Host song", added.getTitle());
        assertTrue(music.contains(added));
        assertEquals("/sdcard/music/host.mp3",
                repo.resolveAssetBundle(new AssetID(PackageAssetRepository.TYPE_SOUND, 42)).getMediaURIString());
        assertEquals(1, heard.size());

        client.disconnect();
        repo.addMusic(43, "Another", "/sdcard/music/another.mp3");
        assertEquals(1, heard.size());
        assertEquals(4, repo.find(AssetRepository.Kind.SOUND).size());
    }

    @Test
    public void aDownloadedPackLandsAndUnlocks() throws Exception {
        AssetRepositoryClient client = new AssetRepositoryClient(repo);
        final List<AssetRepository.Kind> heard = new ArrayList<>();
        client.addListener(AssetRepository.Kind.DIY, new AssetRepositoryClient.Listener() {
            @Override
            public void onDataChange(AssetRepositoryClient c, AssetRepository.Kind cat) {
                heard.add(cat);
            }
        });
        client.connect();

        DIYOverlayCategory pack = category(1001);
        CategoryResult result = new CategoryResult();
        AbstractDownloadManager manager = (AbstractDownloadManager) repo.getDownloadManager();
        manager.setListener(result);
        manager.downloadPasterCategory(items(1001), pack, context, tmp.getRoot().getAbsolutePath());
        assertTrue(manager.isCategoryDownloading(1001));

        waitFor(result);

        assertTrue(result.started);
        assertTrue(result.completed);
        assertTrue(result.success);
        assertFalse(manager.isCategoryDownloading(1001));
        assertEquals(1, pack.isLocal);
        assertTrue(heard.contains(AssetRepository.Kind.DIY));
        for (AssetInfo info : repo.findGroup(AssetRepository.Kind.DIY, 1001)) {
            VideoEditBean bean = (VideoEditBean) info;
            assertTrue(bean.isLocal);
            File dir = new File(bean.getContentURIString().substring("file://".length()));
            assertTrue(new File(dir, "config.json").isFile());
            assertTrue(new File(bean.getContent().getMediaURIString().substring("file://".length())).isFile());
            assertEquals(1, repo.getLocalInfo(bean.id).getIsLocal());
        }
    }

    @Test
    public void aDownloadedFontIsUsable() throws Exception {
        ResourceItem font = new ResourceItem();
        font.setId(3);
        font.setResourceType(PackageAssetRepository.TYPE_FONT);
        font.setResourceUrl(((VideoEditBean) repo.find(AssetRepository.Kind.FONT, 3)).resourceUrl);

        ResourceResult result = new ResourceResult();
        AbstractDownloadManager manager = (AbstractDownloadManager) repo.getDownloadManager();
        manager.downloadResourcesItem(context, font, null, tmp.getRoot().getAbsolutePath(), result, result, result);

        waitFor(result);

        assertTrue(result.completed);
        assertTrue(result.decompressed);
        assertEquals(100, result.progress);
        assertEquals("file://" + new File(tmp.getRoot(), "Shop_Font_3").getAbsolutePath(), font.getLocalPath());
        assertTrue(repo.find(AssetRepository.Kind.FONT, 3).getContentURIString() != null);
        assertTrue(repo.getFontResolver().isFontExit(3));
        assertNotNull(repo.getFontResolver().getTypefaceByFont(3));
    }

    @Test
    public void aFailedDownloadReportsItsFailure() throws Exception {
        server.stop();

        DIYOverlayCategory pack = category(1001);
        CategoryResult category_result = new CategoryResult();
        AbstractDownloadManager manager = (AbstractDownloadManager) repo.getDownloadManager();
        manager.setListener(category_result);
        manager.downloadPasterCategory(items(1001), pack, context, tmp.getRoot().getAbsolutePath());
        waitFor(category_result);

        assertTrue(category_result.failed);
        assertFalse(category_result.completed);
        assertEquals(0, pack.isLocal);
        assertFalse(((VideoEditBean) repo.find(AssetRepository.Kind.DIY, 100101)).isLocal);

        ResourceItem font = new ResourceItem();
        font.setId(3);
        font.setResourceType(PackageAssetRepository.TYPE_FONT);
        font.setResourceUrl(((VideoEditBean) repo.find(AssetRepository.Kind.FONT, 3)).resourceUrl);
        ResourceResult font_result = new ResourceResult();
        manager.downloadResourcesItem(context, font, null, tmp.getRoot().getAbsolutePath(), font_result, font_result, font_result);
        waitFor(font_result);

        assertTrue(font_result.failed);
        assertFalse(font_result.completed);
        assertNull(font.getLocalPath());
        assertFalse(repo.getFontResolver().isFontExit(3));
    }

    private DIYOverlayCategory category(int id) {
        for (AssetGroup group : repo.getGroupList(AssetRepository.Kind.DIY)) {
            if (group.getGroupId() == id) {
                return (DIYOverlayCategory) group;
            }
        }
        throw new AssertionError("no category " + id);
    }

    /**
     * As the DIY chooser packs a category's overlays (it sets no resource type).
     */
    private List<ResourceItem> items(int category_id) {
        List<ResourceItem> list = new ArrayList<>();
        for (AssetInfo info : repo.findGroup(AssetRepository.Kind.DIY, category_id)) {
            VideoEditBean bean = (VideoEditBean) info;
            ResourceItem item = new ResourceItem();
            item.setId(bean.getID());
            item.setCategoryId(bean.getGroupID());
            item.setResourceUrl(bean.resourceUrl);
            item.setLocalPath(bean.getContentURIString());
            list.add(item);
        }
        return list;
    }

    private interface Done {
        boolean isDone();
    }

    private static void waitFor(Done done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.isDone()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static class CategoryResult implements AbstractDownloadManager.DownloadCategoryListener, Done {
        boolean started;
        boolean completed;
        boolean success;
        boolean failed;

        @Override
        public void onDownloadStart(DIYOverlayCategory overlay) {
            started = true;
            assertEquals(2, overlay.isLocal);
        }

        @Override
        public void onDownloadCompleted(DIYOverlayCategory overlay, boolean completed) {
            this.completed = true;
            this.success = completed;
        }

        @Override
        public void onDownloadFailed(DIYOverlayCategory overlay) {
            failed = true;
        }

        @Override
        public boolean isDone() {
            return completed || failed;
        }
    }

    private static class ResourceResult implements AbstractDownloadManager.ResourceDownloadListener,
            AbstractDownloadManager.ProgressListener, AbstractDownloadManager.ResourceDecompressListener, Done {
        boolean completed;
        boolean failed;
        boolean decompressed;
        int progress;

        @Override
        public void onDownloadStart(ResourceItem overlay) {
        }

        @Override
        public void onDownloadFailed(ResourceItem overlay) {
            failed = true;
        }

        @Override
        public void onDownloadCompleted(ResourceItem overlay) {
            completed = true;
        }

        @Override
        public void onProgressUpdate(int id, int progress) {
            this.progress = progress;
        }

        @Override
        public void onResourceDecompressStart(long resId) {
        }

        @Override
        public void onResourceDecompressFailed(long resId) {
        }

        @Override
        public void onResourceDecompressCompleted(long resId) {
            decompressed = true;
        }

        @Override
        public boolean isDone() {
            return completed || failed;
        }
    }
}
