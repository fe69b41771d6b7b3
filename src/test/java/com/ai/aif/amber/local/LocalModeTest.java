/*
 * Runs the client with no ZooKeeper address set, so initRemote settles it in local mode without
 * initializing the listener. A file is looked up first in the cache, then in Redis under the
 * config node path, then on the classpath. Database config comes straight from the commander.
 */
package com.ai.aif.amber.local;

import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.GetDbFilesValue;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LocalModeTest {
    private static GetFilesPathValue files;

    @BeforeClass
    public static void startWithoutZooKeeper() throws Exception {
        System.setProperty("app.callback_path", "com.ai.aif.amber.local");
        // A unique version keeps this run's Redis keys apart from earlier runs.
        System.setProperty("app.version", "v" + System.nanoTime());
        System.setProperty("local.file", "mapped.properties");
        AmberListener.getInstance().initRemote();
        files = GetFilesPathValue.getInstance();
    }

    @Test
    public void localModeRecordsDynamicMappingsOnly() {
        assertFalse(SysConfig.isRemote());
        assertTrue(SysConfig.isModeInitialized());
        assertFalse(AmberListener.isInitialized());
        // The {local.file} key is still recorded as a relation, though no node is watched.
        assertEquals("mapped.properties", GetRelationNode.getZkNodeName("local.file"));
    }

    @Test
    public void streamComesFromCacheThenRedisThenClasspath() throws Exception {
        // Nothing is cached or in Redis yet, so the classpath is read. That result is not cached,
        // since the next read sees Redis.
        assertEquals("from=classpath\n", read("local.properties"));
        JedisUtil.set(PathCreator.getConfigPath() + "local.properties", "from=redis");
        assertEquals("from=redis", read("local.properties"));
        JedisUtil.set(PathCreator.getConfigPath() + "local.properties", "from=redis-later");
        assertEquals("a Redis hit is kept in the cache", "from=redis", read("local.properties"));

        CacheMapManager.addCache("cached.properties", "from=cache");
        assertEquals("cache", files.getPropertiesConfig("cached.properties").getProperty("from"));
        // A file found nowhere gives a null stream but an empty, non-null Properties.
        assertNull(files.getInputStreamConfig("missing.properties"));
        assertTrue(files.getPropertiesConfig("missing.properties").isEmpty());
    }

    @Test
    public void unsetMessageKeyIsRejected() {
        try {
            // The no-argument form fails while message.key is unset.
            files.getInputStreamConfig();
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("message.key can't be null", expected.getMessage());
        }
    }

    @Test
    public void databaseConfigComesFromTheCommander() throws Exception {
        GetDbFilesValue db = GetDbFilesValue.getInstance();
        assertArrayEquals(new String[]{"row"}, db.getDBConfig("T_USER", String.class, () -> new String[]{"row"}));
        // The JSON lookup for the table gives null here.
        assertNull(db.getDBFileByJson("T_USER"));
    }

    private static String read(String path) throws Exception {
        return IOUtils.toString(files.getInputStreamConfig(path), "utf-8");
    }
}
