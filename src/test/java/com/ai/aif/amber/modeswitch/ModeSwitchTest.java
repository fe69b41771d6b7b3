/*
 * Checks that Amber starts in local mode while ZooKeeper is down, switches to remote once
 * ZooKeeper runs and app.properties is published, and goes back to local when ZooKeeper stops.
 * After the switch back it still serves the value it read while remote.
 */
package com.ai.aif.amber.modeswitch;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.util.SysConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ModeSwitchTest extends AmberTestSupport {

    /**
     * The timeout fails the test if either waitFor below never sees its condition hold.
     */
    @Test(timeout = 50000)
    public void localUntilZooKeeperComesThenRemoteUntilItGoes() throws Exception {
        // ZooKeeper is started only later, with zk.start(), so start-up has to settle in local
        // mode.
        startServices(false, "com.ai.aif.amber.modeswitch");
        startAmber();
        assertFalse(SysConfig.isRemote());
        assertTrue(SysConfig.isModeInitialized());

        zk.start();
        publish("app.properties", "v=1");
        waitFor(() -> SysConfig.isRemote() && AmberListener.isInitialized());
        assertTrue(exists(PathCreator.getConfigPath() + "app.properties/" + SysConfig.APP_IP));

        zk.stop();
        waitFor(() -> !SysConfig.isRemote());
        // Once back in local mode, the value published while remote is still served.
        assertEquals("1", GetFilesPathValue.getInstance().getPropertiesConfig("app.properties").getProperty("v"));
    }
}
