/*
 * Checks two file filters against real and named files: matching on a suffix, and matching on a
 * modification-time window with an optional thumbnail required beside the file.
 */
package com.duanqu.qupai.gallery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class FileFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void suffixFilterMatchesTheNameCaseSensitively() {
        // Matching uses the file's own name, case-sensitively, and not its parent folders.
        MatchSuffixFileFilter filter = new MatchSuffixFileFilter(".QuProj");
        assertTrue(filter.accept(new File("/w/a.QuProj")));
        assertFalse(filter.accept(new File("/w/a.quproj")));
        assertFalse(filter.accept(new File("/w.QuProj/a.json")));
    }

    @Test
    public void rangeFilterKeepsFilesModifiedAfterItsStartUpToItsEndWithTheirThumbnail() throws Exception {
        File video = tmp.newFile("a.mp4");
        // Both files carry the same time, 20000 ms, so only the extension decides between them.
        video.setLastModified(20000);
        File other = tmp.newFile("a.mov");
        other.setLastModified(20000);

        ModificationRangeFilter filter = new ModificationRangeFilter();
        filter.setExtension(".mp4");
        // A ModificationRangeFilter rejects everything until setModificationRange is called.
        assertFalse("nothing passes before a range is set", filter.accept(video));

        filter.setModificationRange(10000, 20000);
        // The window (10000, 20000] includes its end, so a file modified at exactly 20000 passes.
        assertTrue(filter.accept(video));
        assertFalse(filter.accept(other));
        filter.setModificationRange(20000, 30000);
        // A window starting at 20000 excludes a file modified at exactly 20000.
        assertFalse("the start is left out", filter.accept(video));

        filter.setModificationRange(10000, 20000);
        // With a thumbnail extension set, a file passes only if its full name plus that extension
        // (here a.mp4.jpg) exists in the same folder.
        filter.setThumbnailExtension(".jpg");
        assertFalse("no thumbnail beside it", filter.accept(video));
        tmp.newFile("a.mp4.jpg");
        assertTrue(filter.accept(video));
    }
}
