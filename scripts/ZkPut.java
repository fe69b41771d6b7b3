// Part of the console stand-in (scripts/console.sh): writes one ZooKeeper node, creating its
// parents. Run as a source file: java -cp CLASSPATH scripts/ZkPut.java ADDRESS PATH DATA
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

public class ZkPut {
    public static void main(String[] args) throws Exception {
        try (CuratorFramework zk = CuratorFrameworkFactory.newClient(args[0], new RetryOneTime(1000))) {
            zk.start();
            if (!zk.blockUntilConnected(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("ZooKeeper not reachable at " + args[0]);
            }
            byte[] data = args[2].getBytes(StandardCharsets.UTF_8);
            if (zk.checkExists().forPath(args[1]) == null) {
                zk.create().creatingParentsIfNeeded().forPath(args[1], data);
            } else {
                zk.setData().forPath(args[1], data);
            }
        }
    }
}
