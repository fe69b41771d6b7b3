/*
 * Checks DfsFactory against a FastDfsStandIn that stores files in a temp folder, both plain and
 * with each cipher. tracker_server is set before any DfsFactory is created.
 */
package com.ai.aif.amber.dfs;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.fastdfs.FastDfsStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DfsFactoryTest {
    private static File folder;

    @BeforeClass
    public static void startDfs() throws Exception {
        folder = Files.createTempDirectory("dfs").toFile();
        System.setProperty("tracker_server", new FastDfsStandIn(0, folder).getTracker());
    }

    @Test
    public void uploadThenDownload() throws Exception {
        DfsFactory dfs = new DfsFactory();
        // Non-ASCII content checks that the UTF-8 bytes survive the round trip.
        String id = dfs.doUpload("a=中文\n", "app.properties");
        assertTrue(id, id.startsWith(FastDfsStandIn.GROUP + "/"));
        assertEquals("a=中文\n", new String(dfs.doDownload(id, null, null), "utf-8"));
    }

    @Test
    public void desAndAesAreStoredEncryptedAndComeBackPlain() throws Exception {
        DfsFactory dfs = new DfsFactory();
        for (String type : new String[]{"DES", "AES"}) {
            String id = dfs.doUpload("secret=value", "s.properties", type, "key-12345678");
            // The id's part after the first slash names the stored file, so the raw bytes can be
            // inspected.
            byte[] stored = Files.readAllBytes(new File(folder, id.substring(id.indexOf('/') + 1)).toPath());
            assertFalse(type, new String(stored, "utf-8").contains("secret"));
            assertEquals(type, "secret=value", new String(dfs.doDownload(id, type, "key-12345678"), "utf-8"));
            // Downloading with no type returns the stored ciphertext unchanged.
            assertArrayEquals(type, stored, dfs.doDownload(id, null, null));
        }
    }
}
