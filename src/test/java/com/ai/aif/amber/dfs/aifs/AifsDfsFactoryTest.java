/*
 * Checks that setting aifs_server makes DfsFactory.getInstance() return the AifsDfsFactory
 * singleton. It also checks that an AES round trip with a one-character key works through it.
 */
package com.ai.aif.amber.dfs.aifs;

import com.ai.aif.amber.dfs.DfsFactory;

import java.nio.file.Files;

import org.junit.Test;

import standin.fastdfs.FastDfsStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class AifsDfsFactoryTest {

    @Test
    public void aifsIsUsedWhenOnlyItsServerIsSet() throws Exception {
        System.setProperty("aifs_server", new FastDfsStandIn(0, Files.createTempDirectory("aifs").toFile()).getTracker());
        assertSame(AifsDfsFactory.getInstance(), DfsFactory.getInstance());
        DfsFactory dfs = new DfsFactory();
        String id = dfs.doUpload("k=v", "aifs.properties", "AES", "k");
        assertEquals("k=v", new String(dfs.doDownload(id, "AES", "k"), "utf-8"));
    }
}
