/*
 * Maps a configuration file name to the node name its data is stored under. A static override map
 * is checked first; otherwise the "relationinfo" JSON list, cached in CacheMapManager and fetched
 * through AmberListener's loader in remote mode when absent, is scanned for an entry whose path
 * matches and whose m_id equals SysConfig.APP_MID. If nothing matches, the file name itself is
 * returned.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JsonToList;
import com.ai.aif.amber.util.SysConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置文件和zk关联节点
 * 
 */
public final class GetRelationNode {
    private static final Logger LOG =  LoggerFactory.getLogger(GetRelationNode.class); 
    /**
     * Process-wide overrides shared by all callers, kept until clearDynamicConfig empties them.
     */
    private static final Map<String,String> dynamicConfigMap = new HashMap<String,String>();
    private GetRelationNode(){
        
    }
    public static void addDynamicConfig(String config,String distConfig){
        dynamicConfigMap.put(config, distConfig);
    }
    
    /**
     * Falls back to the name itself when no override exists or the override is empty, e.g. an
     * unmapped "a.properties" returns "a.properties".
     */
    public static String getDynamicConfig(String config){
        String newPath = dynamicConfigMap.get(config);
        if (StringUtils.isEmpty(newPath)) {
            newPath = config;
        }
        return newPath;
    }
    
    public static void clearDynamicConfig(){
        dynamicConfigMap.clear();
    }
    
    /**
     * 获取zk节点名
     * @param fileName 配置文件
     * @return zk 节点名
     */
    public static String getZkNodeName(String fileName){
        if(LOG.isDebugEnabled()){
            LOG.debug("GetRelationZnode.getZkNodeName called, fileName = [{}]", fileName);
        }
        String json=null;
        String returnDistPath = fileName;
        // The relation list's own name is never mapped, so resolving it cannot recurse into this
        // lookup.
        if( "relationinfo".equals(fileName)){   
            return fileName; 
        }
        // Checked with containsKey, so even an empty override is returned here, unlike
        // getDynamicConfig.
        if(dynamicConfigMap.containsKey(fileName)){
            return dynamicConfigMap.get(fileName);
        }
        try {
            // The remote fetch runs only when nothing is cached and in remote mode; in local mode
            // with no cache, json stays null and becomes "[]".
            if(CacheMapManager.getCache("relationinfo") == null && SysConfig.isRemote() ) {
                json = AmberListener.getLoader().getRemoteConfByIns("relationinfo");
                CacheMapManager.addCache("relationinfo", json);
            }else{
            	Object cacheVal = CacheMapManager.getCache("relationinfo");
            	if(cacheVal!=null){
            		json = String.valueOf(cacheVal);
            	}          
            }
        } catch (Exception ex) {
            LOG.warn("加载注册中心关系节点失败");    
            // Because "[]" is not empty it is not cached below, so a later call retries the remote
            // fetch.
            json="[]";
        }
        if(StringUtils.isEmpty(json)) {
            // Caching "[]" stops further remote fetches while the cache holds this entry.
            CacheMapManager.addCache("relationinfo", "[]");
            json="[]";
        }
        List<Map<String, Object>> ls = JsonToList.jsonTolistKeyMaps(json);               
        if (ls != null && !ls.isEmpty()) {
            for (int i = 0; i < ls.size(); i++) {
                Map<String, Object> rMap = ls.get(i);
                // Each entry must carry path and m_id, and dist_path when it matches, since
                // toString on a missing value throws.
                String path=rMap.get("path").toString();
                String mId=rMap.get("m_id").toString();
                // There is no break, so when several entries match, the last one's dist_path is
                // returned.
                if(SysConfig.APP_MID.equals(mId) && path.equals(fileName))
                    returnDistPath=rMap.get("dist_path").toString();            
            }
        }
        if(LOG.isDebugEnabled())
            LOG.debug("GetRelationZnode.getZkNodeName finished, config=[{}], dist_path=[{}]", fileName, returnDistPath);
        return returnDistPath;
    }
}
