/*
 * Checks three foundation pieces: a SynchronizedPool of ShareableByteBuffers that lends no more
 * than its capacity and takes a buffer back when a SimpleSample releases its last reference;
 * AppGlobalSetting values that persist to a new instance over the same Context; and FileDigest's
 * MD5 and byte-range cut of a file.
 */
package com.duanqu.qupai.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.duanqu.qupai.buffer.ByteBufferAllocator;
import com.duanqu.qupai.buffer.ShareableByteBuffer;
import com.duanqu.qupai.buffer.SynchronizedPool;
import com.duanqu.qupai.media.SimpleSample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The rules of the foundation classes that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPooledBufferComesBackWhenItsSamplesLastReferenceIsReleased() {
        final int[] available = {0};
        SynchronizedPool<ShareableByteBuffer> pool = new SynchronizedPool<>(
                new ByteBufferAllocator(16, false), p -> available[0]++, 2);
        ShareableByteBuffer first = pool.allocate();
        assertNotNull(pool.allocate());
        assertNull(pool.allocate());

        SimpleSample sample = new SimpleSample(first, first);
        // The sample holds first; releasing it drops the last reference, which returns the buffer
        // to the pool and fires the callback once.
        sample.release();

        assertEquals(1, available[0]);
        // The returned buffer is the same object, reused, and the pool is empty again after it.
        assertSame(first, pool.allocate());
        assertNull(pool.allocate());
    }

    @Test
    public void settingsAreReadBackByANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        AppGlobalSetting setting = new AppGlobalSetting(context);
        setting.saveGlobalConfigItem("code", 2001);
        setting.saveGlobalConfigItem("message", "refused");
        setting.saveGlobalConfigItem("flag", true);

        AppGlobalSetting again = new AppGlobalSetting(context);
        // Defaults apply only to absent keys: -100 and null are not returned since those keys were
        // saved, while "other" falls back to false.
        assertEquals(2001, again.getIntGlobalItem("code", -100));
        assertEquals("refused", again.getStringGlobalItem("message", null));
        assertTrue(again.getBooleanGlobalItem("flag", false));
        assertFalse(again.getBooleanGlobalItem("other", false));
    }

    @Test
    public void digestsAndPartsOfAFile() throws Exception {
        File file = tmp.newFile("abc");
        Files.write(file.toPath(), "abcdef".getBytes(StandardCharsets.US_ASCII));
        assertEquals("e80b5017098950fc58aad83c8c14978e", FileDigest.getFileMD5(file));

        long[] range = FileDigest.getCuteRange("2-10");
        // On the 6-byte file the range from 2 to 10 yields bytes 2 to 5, "cdef": an end past the
        // file's length stops at its end.
        File part = FileDigest.cuteFile(file, range[0], range[1]);
        assertEquals("cdef", new String(Files.readAllBytes(part.toPath()), StandardCharsets.US_ASCII));
    }
}
