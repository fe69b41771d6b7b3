/*
 * Checks how SysConfig resolves settings: system property first, then environment, then file. It
 * also checks the defaults for app ID, server IP and callback packages, that no DFS exists without
 * a server, and the date and file-size helpers. The set-up writes system properties before any
 * test touches SysConfig, so the constants checked below see them.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.dfs.fastdfs.FastDfsFactory;
import com.ai.aif.amber.exception.AmberException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SysConfigAndDateTest {

    @BeforeClass
    public static void settings() {
        System.setProperty("app.version", "2.0");
        System.setProperty("APP_ID", "from-app-id");
        System.setProperty("app.callback_path", "a.b");
    }

    @Test
    public void settingsComeFromSystemPropertyThenEnvironmentThenFile() {
        assertEquals("2.0", SysConfig.APP_VERSION);
        // No system property sets this, so it comes from a lower source.
        assertEquals("amber-test", SysConfig.APP_NAME);
        // the environment is asked with the first "." turned into "_" (set in the pom)
        assertEquals("from-env", SysConfig.getConfig("amber.env_check", true));
        // A missing key gives an empty string when not required, and an AmberException naming the
        // key when required.
        assertEquals("", SysConfig.getConfig("no.such.key", false));
        try {
            SysConfig.getConfig("no.such.key", true);
            fail();
        } catch (AmberException expected) {
            assertTrue(expected.getMessage().contains("no.such.key"));
        }
    }

    @Test
    public void appIdAndServerIpPrecedenceAndDefaultCallbackPackage() {
        // The APP_ID system property decides APP_MID.
        assertEquals("from-app-id", SysConfig.APP_MID);
        assertEquals("test-host", SysConfig.APP_IP);
        // The default callback package is appended after the configured one, separated by a comma.
        assertEquals("a.b,com.ai.aif.amber.callback", SysConfig.APP_CALLBACK_PATH);
    }

    @Test
    public void noDfsWhenNeitherServerIsSet() {
        assertNull(DfsFactory.getInstance());
        // Without a server, doUpload returns null instead of throwing.
        assertNull(new DfsFactory().doUpload("x", "x.txt"));
    }

    @Test
    public void dateConversions() {
        // The web form yyyy-MM-dd HH:mm:ss becomes the 14-digit database form, and back again. A
        // date alone gets 000000 as its time.
        assertEquals("20121122174055", DateUtil.web2db("2012-11-22 17:40:55"));
        assertEquals("2014-05-07 17:48:37", DateUtil.db2web("20140507174837"));
        assertEquals("20121122000000", DateUtil.toStringDate("2012/11/22", "yyyy/MM/dd"));
        assertEquals("", DateUtil.toStringDate(null));
        assertEquals(14, DateUtil.getSysDate().length());
        try {
            // A string in neither form fails with this fixed message.
            DateUtil.web2db("22.11.2012");
            fail();
        } catch (AmberException expected) {
            assertEquals("解析时间错误", expected.getMessage());
        }
        // 1536 / 1024 = 1.5, so the size is shown in KB; zero gives a bare 0.
        assertEquals("1.5 KB", FastDfsFactory.readableFileSize(1536));
        assertEquals("0", FastDfsFactory.readableFileSize(0));
    }
}
