/*
 * Applies a new sys-param document. The JSON is parsed into SysParam and stored in SysParamHolder.
 * When immediate update is on, each config path queued in CacheMapManager's key caches is fetched
 * again through GetConfigValueUtil, cached and pushed to its listener adapter, and then the queue
 * is emptied. Empty input is ignored.
 */
package com.ai.aif.amber.callback;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.bean.SysParam;
import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.core.GetConfigValueUtil;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.monitor.IZkDataListenerAdapter;
import com.ai.aif.amber.util.CacheMapManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * 获取系统参数
 */
@AmberUpdate("sys-param")
public class SysParamCallBack implements IAmbUpListener {

    private static final Logger LOG = LoggerFactory.getLogger(SysParamCallBack.class);

    /**
     *当file文件变更时候，执行该方法进行通知
     * @param ins 新的文件流
     */
    @Override
    public void reload(InputStream ins) {
        try {
            String sysParamStr = IOUtils.toString(ins, "utf-8");
            // Empty content leaves the previous SysParam in place.
            if (StringUtils.isEmpty(sysParamStr)) {
                return;
            }


            Gson gson=new GsonBuilder().create();
            SysParam sysParam = gson.fromJson(sysParamStr,SysParam.class);
            SysParamHolder.getInstance().setSysParam(sysParam);
            // This reads the SysParam just stored. A document whose effect-immediately value is
            // "false" therefore skips the refresh and keeps the queue.
            if( SysParamHolder.isImmediatelyUpdate() ) {
                // Locking on CacheMapManager.class serialises this refresh with any other code
                // that locks the same class while the key-cache map is walked and cleared.
                synchronized (CacheMapManager.class) {
                    Map<String, IZkDataListenerAdapter> keyCaches = CacheMapManager.getKeyCaches();
                    for (Map.Entry<String, IZkDataListenerAdapter> keyCache:keyCaches.entrySet()) {
                        String filePath = keyCache.getKey();
                        IZkDataListenerAdapter listenerAdapter = keyCache.getValue();

                        //删除本地缓存
                        CacheMapManager.removeCache(filePath);

                        String configData = GetConfigValueUtil.getStringConfig(filePath);
                        //设置新的缓存
                        CacheMapManager.addCache(filePath, configData);

                        //立即生效
                        listenerAdapter.nodeChanged(configData);
                    }
                    // The queue is cleared only after the loop. If an entry throws mid-loop,
                    // control jumps to the catch and the queue stays intact.
                    CacheMapManager.clearKeyCaches();
                }
            }

        } catch (Exception e) {
            LOG.error("重新加载配置映射失败", e);
        }
    }
}
