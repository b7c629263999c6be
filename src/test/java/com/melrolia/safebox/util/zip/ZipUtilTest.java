package com.melrolia.safebox.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void folderIsZippedUnderItsOwnName() throws Exception {
        File dir = tmp.newFolder("docs");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        write(new File(dir, "a.txt"), "alpha");
        write(new File(sub, "b.txt"), "beta");
        File zip = new File(tmp.getRoot(), "out.zip");

        assertTrue(new ZipUtil().compressFiles(Collections.singletonList(dir), zip.getPath(), null));

        Map<String, String> entries = new HashMap<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                entries.put(e.getName(), new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals("alpha", entries.get("docs/a.txt"));
        assertEquals("beta", entries.get("docs/sub/b.txt"));
        assertTrue(entries.containsKey("docs/sub/"));
    }

    @Test
    public void emptyFoldersComeBackFromTheArchive() throws Exception {
        File dir = tmp.newFolder("box");
        new File(dir, "sub/empty").mkdirs();
        write(new File(dir, "sub/c.txt"), "gamma");
        File zip = new File(tmp.getRoot(), "box.zip");
        assertTrue(new ZipUtil().compressFiles(Collections.singletonList(dir), zip.getPath(), null));
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                assertTrue(e.getName(), e.getName().startsWith("box/"));
            }
            assertNotNull(zf.getEntry("box/sub/empty/"));
        }

        File out = tmp.newFolder("out");
        assertTrue(new UnzipUtil().decompressFile(zip.getPath(), out.getPath(), null));
        assertTrue(new File(out, "box/sub/empty").isDirectory());
        assertEquals("gamma", new String(Files.readAllBytes(new File(out, "box/sub/c.txt").toPath()), StandardCharsets.UTF_8));
    }

    private static void write(File f, String s) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
