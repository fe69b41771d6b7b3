/*
 * Handles a change to the relationinfo mapping. It stores the new text in the cache under that
 * key, then tears down and rebuilds every listener so registrations follow the new mapping. The
 * reload flag is raised around the rebuild, so AmberListener.addFileListener pushes freshly
 * fetched non-empty values to their callbacks.
 */
package com.ai.aif.amber.callback;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.SysConfig;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * 资源关联关系更新
 */
@AmberUpdate("relationinfo")
public class RelationInfoCallBack implements IAmbUpListener {

    private static final Logger LOG = LoggerFactory.getLogger(RelationInfoCallBack.class);

    /**
     *当file文件变更时候，执行该方法进行通知
     * @param ins 新的文件流
     */
    @Override
    public void reload(InputStream ins) {
        try {
            // The whole stream is read as UTF-8. A read failure skips both the cache update and
            // the rebuild.
            String relationInfo = IOUtils.toString(ins, "utf-8");

            // 更新缓存
            if(CacheMapManager.getCache("relationinfo") == null){
                CacheMapManager.addCache("relationinfo", relationInfo);
            }else{
                CacheMapManager.removeCache("relationinfo");
                CacheMapManager.addCache("relationinfo", relationInfo);
            }

            // 重新初始化监听
            AmberListener l = AmberListener.getInstance();
            // Order matters: old listeners and dynamic name pairs are cleared, and initialized is
            // dropped, before initListener runs. Otherwise initListener would return early and
            // only refresh machine info.
            l.removeAllListener();
            GetRelationNode.clearDynamicConfig();
            AmberListener.setInitialized(false);
            AmberListener.setReload(true);
            // initListener marks the mode initialized again at its end.
            SysConfig.setIsModeInitialized(false);
            l.initListener();
            l.initRemote();
        } catch (Exception e) {
            LOG.error("重新加载配置映射失败", e);
        } finally {
            // Reload stays true only while listeners are re-registered; later registrations must
            // not trigger callbacks, also when re-registering failed.
            AmberListener.setReload(false);
        }
    }
}
