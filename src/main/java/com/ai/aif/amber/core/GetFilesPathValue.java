/*
 * Supplies configuration file contents as an InputStream or as Properties for a path, through a
 * lazily created singleton. In remote mode both kinds read the string for the path from
 * GetConfigValueUtil. In local mode the stream variant tries the in-process CacheMapManager, then
 * Redis under basePath plus the node name from GetRelationNode, copying Redis hits into the local
 * cache, then the classpath; the Properties variant tries the local cache, then the classpath.
 * Failures are logged rather than thrown, giving a null stream or an empty Properties object.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.core.intf.IGetFilesPathValue;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.PropertyLoadUtil;
import com.ai.aif.amber.util.SysConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取初始化配置文件
 * 
 */
public final class GetFilesPathValue implements IGetFilesPathValue {
    private static final Logger LOG = LoggerFactory.getLogger(GetFilesPathValue.class);
    /**
     * Resolved once when the singleton is built and used as the prefix of Redis keys.
     */
    private String basePath = PathCreator.getConfigPath();
    // 单例对象
    private static volatile GetFilesPathValue instance = null;

    private GetFilesPathValue() {
    }

    /**
     * 获取单例对象
     * 
     * @return 单例对象
     */
    public static GetFilesPathValue getInstance() {
        // The outer check skips locking once the object exists; the inner check stops two threads
        // that both passed the outer one from each creating an instance.
        if (null == instance) {
            synchronized (GetFilesPathValue.class) {
                if (null == instance) {
                    instance = new GetFilesPathValue();
                }
            }
        }
        return instance;
    }

    /**
     * 使用默认的编码获取配置数据
     * 
     * @param path
     *            相对路径
     * @return InputStream
     */
    @Override
    public InputStream getInputStreamConfig(String path) {
        return getInputStreamConfig(path, "utf-8");
    }

    /**
     * 获取配置文件InputStream
     * 
     * @param path
     *            文件相对路径
     * @param encoding
     *            编码
     * @return InputStream
     */
    public InputStream getInputStreamConfig(String path, String encoding) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetFilesPathValue.getInputStreamConfig called, path = [{}], "
                    + " encoding = [{}]", path, encoding);
        }
        InputStream is = null;
        // Null or empty encoding falls back to utf-8; the encoding only affects the remote branch,
        // since cached strings are always encoded as utf-8.
        if (StringUtils.isEmpty(encoding)) {
            encoding = "utf-8";
        }
        try {
            if (!SysConfig.isRemote()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("getInputStreamConfig, 本地模式");
                }
                // Both the local cache and Redis are read before choosing, so relation-node
                // resolution and a Redis read happen even when the local cache already holds the
                // path.
                String configCache = (String) CacheMapManager.getCache(path);
                // Yields a dynamic override, the dist_path from relationinfo for this application,
                // or the path unchanged.
                String distPath=GetRelationNode.getZkNodeName(path);
                String redisCache = JedisUtil.get(basePath + distPath );
				if(StringUtils.isNotEmpty(configCache)) {
				 if(LOG.isInfoEnabled()){
					  LOG.info(" >>> 从本地缓存加载");
				 }
				  is = new ByteArrayInputStream(configCache.getBytes("utf-8"));
				}else if (StringUtils.isNotEmpty(redisCache)) {
					 if(LOG.isInfoEnabled()){
						  LOG.info(" >>> 从Redis缓存加载");
					 }
                    // Copying the Redis value into the local cache means later calls for the same
                    // path take the local-cache branch.
                    CacheMapManager.addCache(path, redisCache);
					is = new ByteArrayInputStream(redisCache.getBytes("utf-8"));
				} else {
					if(LOG.isInfoEnabled()){
						  LOG.info(" >>> 从文件加载配置");
					 }
                    is = Thread.currentThread().getContextClassLoader().getResourceAsStream(
                            path);

                }
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("getInputStreamConfig, 生产模式");
                }
                // A null configData makes getBytes throw, which the outer catch logs, so the
                // method returns null.
                String configData = GetConfigValueUtil.getStringConfig(path);
				 is = new ByteArrayInputStream(configData.getBytes(encoding));
            }            
        } catch (Exception e) {
            LOG.error("getInputStreamConfig, 根据配置文件路径获取配置数据失败", e);
        }
        return is;
    }

    /**
     * 根据配置文件路径获取配置数据
     * 
     * @param path
     *            配置文件路径
     * @return Properties 配置key value
     */
    @Override
    public Properties getPropertiesConfig(String path) {
        return getPropertiesConfig(path, "utf-8");
    }

    /**
     * 获取配置对象
     * 
     * @param path
     *            路径
     * @param encoding
     *            编码
     * @return 配置对象
     */
    public Properties getPropertiesConfig(String path, String encoding) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetFilesPathValue.getPropertiesConfig called, " +
            		"path = [{}], encoding = [{}]", path,encoding);
        }
        // Created before any lookup, so the result is never null: it is empty when nothing could
        // be loaded.
        Properties properties = new Properties();
        if (StringUtils.isEmpty(encoding)) {
            encoding = "utf-8";
        }
        try {
            if (!SysConfig.isRemote()) {           	
            	// Cached strings are looked up under the plain path, without the relation-node
            	// mapping used for Redis keys.
            	String cachedConfig = (String) CacheMapManager.getCache(path);
            	// 从缓存中获取配置数据
            	if(StringUtils.isNotEmpty(cachedConfig)) {  
            		if (LOG.isInfoEnabled()){
	                	LOG.info("从缓存加载配置");
		            } 
		            InputStream is = null;
		            try{
		            	is = new ByteArrayInputStream(cachedConfig.getBytes("utf-8"));	
		            	properties.load(is);
		            }catch(Exception ex){
		            	IOUtils.closeQuietly(is);
		            }
            	}
            	// 重新加载配置文件
            	else{            		 	 
            		if (LOG.isInfoEnabled()){
            			LOG.info("从文件加载配置");
		            }
            		InputStream is = null;
            		InputStreamReader isr=null;
            		try{
            			is = getClass().getClassLoader().getResourceAsStream(path);
	            		if (is != null) {//文件
	            			isr=new InputStreamReader(is, encoding);
	            			properties = PropertyLoadUtil.getPropertiesByPro(isr);
	            			
	            		}
            		}finally{
            			// Reader and stream are both closed quietly, which tolerates null when the
            			// resource was not found.
            			IOUtils.closeQuietly(isr);
		            	IOUtils.closeQuietly(is);
		            } 
            	}                  	
               
                if (LOG.isDebugEnabled()){
	                LOG.debug("getPropertiesConfig, 本地模式, config = {}", properties);
	            }  
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("getPropertiesConfig, 生产模式");
                }
                InputStream ins = null;
                // An exception here is handled by the inner catch, which only closes the stream,
                // so the outer error log is not reached and the caller gets whatever was loaded,
                // possibly nothing.
                try{       
	                String configData = GetConfigValueUtil.getStringConfig(path);
	                ins = new ByteArrayInputStream(configData.getBytes(encoding));
	          
	                // 加载配置文件
	                properties.load(ins);
	                // Closing and nulling on success means the closeQuietly in the catch has
	                // nothing left to close.
	                ins.close();
	                ins=null;
                }
                catch(Exception ex){
                	IOUtils.closeQuietly(ins);
                }
                if (LOG.isDebugEnabled()){
                    LOG.debug("getPropertiesConfig, 本地模式, config = {}", properties);
                }
            }
        } catch (Exception e) {
            LOG.error("对外接口getPropertiesConfig,根据配置文件路径获取配置文件数据失败", e);
        }
        return properties;
    }

    /**
     * 读取amber.properties文件指定MESSAGE文件
     * 
     * @return 输入流
     */
    public InputStream getInputStreamConfig() {
        // Path and encoding come from SysConfig constants; an empty path makes Validate throw
        // IllegalArgumentException before any lookup, while an empty encoding falls back to utf-8
        // in the delegate.
        String path = SysConfig.MESSAGE_KEY;
        String encoding = SysConfig.MESSAGE_ENCODING;
        Validate.notEmpty(path, "message.key can't be null");
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetFilesPathValue.getInputStreamConfig called, " +
                    "path = [{}], encoding = [{}]", path,encoding);
        }
        return getInputStreamConfig(path, encoding);
    }

}
