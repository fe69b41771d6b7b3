/*
 * Runs the remote client end to end against in-process ZooKeeper and the DFS server, with this
 * package's callbacks recorded. start publishes every file, the relationinfo node and the
 * sys-param node before startAmber. The tests share state in name order: for example, b expects
 * the v=4 that a left. Client status is read back as MachineBean JSON from a child of each config
 * node named by the client's IP.
 */
package com.ai.aif.amber.change;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.bean.MachineBean;
import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigChangeTest extends AmberTestSupport {
    /**
     * Taken before any reload, and it is the same list the AppCallBack recorder fills.
     */
    private static final List<String> APP = AppCallBack.received(AppCallBack.class);

    @BeforeClass
    public static void start() throws Exception {
        // Set before startup so that {dyn.file} resolves to dyn.properties; unset.file stays
        // unset.
        System.setProperty("dyn.file", "dyn.properties");
        startServices(true, "com.ai.aif.amber.change");
        publish("app.properties", "v=1");
        publish("dyn.properties", "d=1");
        publish("unset.file", "u=1");
        publish("b.properties", "b=1");
        publish("c.properties", "c=1");
        writeNode("relationinfo", relations("x"));
        writeNode("sys-param", "{}");
        startAmber();
    }

    private static String relations(String extra) {
        // Three rows: this app maps a.properties to b.properties, another app maps c.properties,
        // and a third row varies only to change the node's content.
        return "[{\"path\":\"a.properties\",\"m_id\":\"" + SysConfig.APP_MID + "\",\"dist_path\":\"b.properties\"},"
                + "{\"path\":\"c.properties\",\"m_id\":\"other-app\",\"dist_path\":\"b.properties\"},"
                + "{\"path\":\"" + extra + "\",\"m_id\":\"other-app\",\"dist_path\":\"y\"}]";
    }

    private static String app() {
        return GetFilesPathValue.getInstance().getPropertiesConfig("app.properties").getProperty("v");
    }

    private static MachineBean machine(String node) throws Exception {
        String json = read(PathCreator.getConfigPath() + node + "/" + SysConfig.APP_IP);
        return new Gson().fromJson(json, MachineBean.class);
    }

    private static String machineMd5(String node) throws Exception {
        return machine(node).getMd5();
    }

    @Test
    public void a_liveChangeReachesCallbackOnceAndDeletionIsIgnored() throws Exception {
        String startMd5 = machineMd5("app.properties");
        String id = publish("app.properties", "v=2");
        // Reloads arrive asynchronously, so each effect is awaited rather than checked at once.
        waitFor(() -> APP.contains("v=2"));
        assertEquals("2", app());
        waitFor(() -> !startMd5.equals(machineMd5("app.properties")));
        assertNotNull(JedisUtil.get("load_app.properties_" + SysConfig.APP_IP));

        // Rewriting the same DFS id must not call back again; the exact list checked later shows
        // it.
        writeNode("app.properties", id);
        publish("app.properties", "v=3");
        waitFor(() -> APP.contains("v=3"));
        // Deleting the node gives no callback, and the next publish recreates it.
        console.delete().deletingChildrenIfNeeded().forPath(PathCreator.getConfigPath() + "app.properties");
        publish("app.properties", "v=4");
        waitFor(() -> APP.contains("v=4"));
        assertEquals(Arrays.asList("v=2", "v=3", "v=4"), APP);
    }

    @Test
    public void b_deferredChangeIsAppliedOnceWhenUpdatesTurnImmediate() throws Exception {
        // With effectImmediately "false", a change is parked in CacheMapManager's key caches
        // instead of being applied.
        writeNode("sys-param", "{\"effectImmediately\":\"false\"}");
        waitFor(() -> !SysParamHolder.isImmediatelyUpdate());
        publish("app.properties", "v=5");
        waitFor(() -> CacheMapManager.getKeyCaches().containsKey("app.properties"));
        // The parked change is neither read nor passed to the callback.
        assertEquals("4", app());
        assertTrue(!APP.contains("v=5"));

        writeNode("sys-param", "{\"effectImmediately\":\"true\"}");
        waitFor(() -> APP.contains("v=5"));
        assertEquals("5", app());
        // Turning updates immediate applies the parked change once and empties the pending cache.
        assertEquals(1, APP.stream().filter("v=5"::equals).count());
        assertTrue(CacheMapManager.getKeyCaches().isEmpty());
    }

    @Test
    public void c_relationInfoMapsFilesOfThisApplication() throws Exception {
        GetFilesPathValue files = GetFilesPathValue.getInstance();
        // a.properties is mapped for this app, so it reads b.properties and gets b=1.
        assertEquals("1", files.getPropertiesConfig("a.properties").getProperty("b"));
        // The c.properties row belongs to other-app, so the file is read as itself.
        assertEquals("1", files.getPropertiesConfig("c.properties").getProperty("c"));

        int before = APP.size();
        writeNode("relationinfo", relations("z"));
        // A relationinfo change re-delivers app.properties; its first new entry is the current
        // v=5.
        waitFor(() -> APP.size() > before);
        assertEquals("v=5", APP.get(before));
        // Cached without the timestamp prefix.
        assertEquals(relations("z"), CacheMapManager.getCache("relationinfo"));
        // registered again, once
        publish("app.properties", "v=6");
        waitFor(() -> APP.contains("v=6"));
        publish("app.properties", "v=7");
        waitFor(() -> APP.contains("v=7"));
        // Each later change arrives once, so the re-registration added no second listener.
        assertEquals(Arrays.asList("v=5", "v=6", "v=7"), APP.subList(before, APP.size()));
    }

    @Test
    public void d_dynamicFileListensToTheSettingOrTheKeyItself() throws Exception {
        assertNotNull(machineMd5("dyn.properties"));
        // With unset.file not set, the key itself is watched as the node name.
        assertNotNull(machineMd5("unset.file"));
    }

    @Test
    public void e_failedLoadIsReportedAndLoadedAgainOnTheNextChange() throws Exception {
        String md5 = machineMd5("app.properties");
        writeNode("app.properties", "group1/later.properties");
        waitFor(() -> !machine("app.properties").isOk());
        // The failed load writes ok=false but keeps the previous md5.
        assertEquals(md5, machineMd5("app.properties"));

        // The part of the id after the first slash names the file in dfsFolder, so the same id
        // becomes loadable.
        Files.write(new File(dfsFolder, "later.properties").toPath(), "v=8".getBytes("utf-8"));
        // Unlike the unchanged rewrite in test a, this same id is loaded again because the last
        // attempt failed.
        writeNode("app.properties", "group1/later.properties");
        waitFor(() -> APP.contains("v=8"));
        assertEquals("8", app());
        assertTrue(machine("app.properties").isOk());
        assertFalse(md5.equals(machineMd5("app.properties")));
    }
}
