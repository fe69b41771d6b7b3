/*
 * Test base for remote mode. startServices starts an in-process ZooKeeper TestingServer and a
 * FastDfsStandIn that stores files in a temp folder. It then sets the system properties and opens
 * a separate Curator client that writes nodes as the console would. Subclasses call startServices,
 * publish their nodes, then startAmber. waitFor polls for effects of asynchronous reloads, and
 * Recorder keeps what each callback class received.
 */
package com.ai.aif.amber;

import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.dfs.DfsFactory;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;

import standin.fastdfs.FastDfsStandIn;

import static org.junit.Assert.assertTrue;

/**
 * Starts what a remote-mode test needs and publishes config nodes the way the console does:
 * a 14-character timestamp, then the DFS id (or the JSON itself for inline nodes).
 */
public abstract class AmberTestSupport {
    protected static TestingServer zk;
    protected static FastDfsStandIn dfs;
    protected static File dfsFolder;
    protected static CuratorFramework console;

    /** Sets the settings that SysConfig reads; call before any project class is loaded. */
    protected static void startServices(boolean zkUp, String callbackPackage) throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed so TestingServer can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // With zkUp false the server is only created, not started, so ZooKeeper stays unreachable
        // until zk.start() is called.
        zk = new TestingServer(port, zkUp);
        dfsFolder = Files.createTempDirectory("dfs").toFile();
        dfs = new FastDfsStandIn(0, dfsFolder);
        System.setProperty("app.zk_address", zk.getConnectString());
        // DfsFactory uploads and downloads go to this server through tracker_server.
        System.setProperty("tracker_server", dfs.getTracker());
        System.setProperty("app.callback_path", callbackPackage);
        // Redis outlives a run: keys of this run stay apart from those of earlier ones
        System.setProperty("app.version", "v" + System.nanoTime());
        System.setProperty("server.ip", "host" + System.nanoTime());
        // The console client is separate from the client under test, so its writes arrive as
        // outside changes.
        console = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(500));
        console.start();
    }

    protected static String publish(String name, String content) throws Exception {
        // The returned id lets a test rewrite the node later with unchanged content.
        String id = new DfsFactory().doUpload(content, name);
        writeNode(name, id);
        return id;
    }

    protected static void writeNode(String name, String afterTimestamp) throws Exception {
        String path = PathCreator.getConfigPath() + name;
        // Every write carries the same prefix, so only the id or JSON after it varies between
        // writes.
        byte[] data = ("20260101120000" + afterTimestamp).getBytes("utf-8");
        // Creating an existing node fails, so the first write creates it with its parents and
        // later writes replace its data.
        if (console.checkExists().forPath(path) == null) {
            console.create().creatingParentsIfNeeded().forPath(path, data);
        } else {
            console.setData().forPath(path, data);
        }
    }

    protected static String read(String path) throws Exception {
        byte[] data = console.getData().forPath(path);
        return new String(data, "utf-8");
    }

    protected static boolean exists(String path) throws Exception {
        return console.checkExists().forPath(path) != null;
    }

    protected static void startAmber() throws Exception {
        AmberListener.getInstance().initRemote();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before the deadline, and polled every 100 ms for up to 30 s. An
        // exception from it is not caught and fails the test at once.
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** Callbacks of the tests record what reload receives, per class. */
    public abstract static class Recorder implements IAmbUpListener {
        /**
         * One static map for all subclasses, keyed by concrete class.
         */
        public static final Map<Class<?>, List<String>> RECEIVED = new ConcurrentHashMap<Class<?>, List<String>>();

        @Override
        public void reload(InputStream ins) {
            try {
                // getClass() is the annotated subclass, so each callback class fills its own list.
                received(getClass()).add(IOUtils.toString(ins, "utf-8"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public static List<String> received(Class<?> clazz) {
            // computeIfAbsent returns the same list on every call, even before any reload.
            // CopyOnWriteArrayList lets tests read it while callbacks append.
            return RECEIVED.computeIfAbsent(clazz, c -> new CopyOnWriteArrayList<String>());
        }
    }
}
