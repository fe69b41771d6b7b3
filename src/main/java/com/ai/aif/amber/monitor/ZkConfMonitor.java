/*
 * Contract for attaching and removing configuration-change listeners and writing per-machine info
 * nodes; ZkClientMonitorAndLoader implements it alongside RemoteConfLoader.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.exception.AmberException;

public interface ZkConfMonitor {
    String addMachineInfo(String path, String machineId, String info);

    String addListener(String basePath, IAmbUpListener listener, String fileName, boolean isDynamicConfig) throws AmberException;

    void removeListener(IAmbUpListener listener);

    void removeAllListener();
}
