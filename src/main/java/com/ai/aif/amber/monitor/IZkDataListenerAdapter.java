/*
 * Passes ZooKeeper node changes to a business IAmbUpListener. Each event is hashed with MD5, and
 * only content whose hash differs from the last successful load is turned into configuration text
 * and handed to listener.reload as a stream. The node-data event reads that text from the node
 * itself for relationinfo and sys-param, otherwise from Redis or a DFS download. It may instead
 * defer the change into CacheMapManager. After handling, the load status, time and hash are
 * written back to ZooKeeper under this machine's IP by updateMacInfo, using the fields
 * oldDataSign, ok and updateTime, which persist across events.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.bean.MachineBean;
import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;
import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zk数据变化监听
 * 
 *
 */
public class IZkDataListenerAdapter implements DataChangeListener {

  private static final Logger LOG = LoggerFactory.getLogger(IZkDataListenerAdapter.class);

  /**
   * MD5 of the content last reloaded successfully; null until the first success, so the first
   * event always reloads.
   */
  private String oldDataSign;// 老数据的md5
  private IAmbUpListener listener;
  private String filePath;
  private String distPath;
  private String updateTime;

  private String encoding;
  private boolean required;
  /**
   * Starts true, so a write-back made before any load reports success.
   */
  private boolean ok = true;// 最近一次加载是否成功, 回写客户端信息

  public IZkDataListenerAdapter(IAmbUpListener listener, String filePath, String distPath) {
    if (listener == null) {
      throw new IllegalArgumentException("cant register a null listener to this adapter");
    }
    this.listener = listener;
    this.filePath = filePath;
    this.distPath = distPath;
    // The listener's class must carry AmberUpdate; its encoding is later used to turn the
    // configuration text back into bytes for reload.
    this.encoding =
        listener.getClass().getAnnotation(AmberUpdate.class).encoding();
    this.required = listener.getClass().getAnnotation(AmberUpdate.class).required();
  }

  @Override
  public void nodeChanged(String dataPath, DataCache.NodeData nodeData) throws AmberException {
    // 提供特殊判断
    // 判断节点是否被删除 若被删除则 不允许删除
    // 若被删除 不允许处理
    if (nodeData == null) {
      if (LOG.isInfoEnabled()) {
        LOG.info("节点被删除, 节点路径 = [{}]", dataPath);
      }
      return;
    }

    // 否则处理
    String data;
    try {
      data = new String(nodeData.getData(), "utf-8");
    } catch (Exception ex) {
      throw new AmberException("读取数据失败", ex);
    }

    long startTime = System.currentTimeMillis();
    if (LOG.isInfoEnabled()) {
      LOG.info("配置数据变更触发, 注册路径 = [{}], 数据 = [{}]", nodeData.getPath(), data);
    }

    // The hash covers only the payload after the first SysConfig.LEFT_TRIM_SIZE characters, so a
    // change confined to that prefix does not trigger a reload.
    String newDataSign = EncryptionUtil.md5(data.substring(SysConfig.LEFT_TRIM_SIZE));// 获取到新的信息

    if (StringUtils.isEmpty(distPath)) {
      LOG.info("当前服务器没有监听配置, 监听路径 = [{}]", distPath);
      return;
    }

    String localConfig = (String) CacheMapManager.getCache(filePath);

    // Deferral applies only when immediate update is off, a cached copy already exists and the
    // node is not special; the adapter is registered under filePath and neither reloads nor
    // changes its hash here.
    if (!SysParamHolder.isImmediatelyUpdate() && StringUtils.isNotEmpty(localConfig) && !this.isSpecialNode(filePath)){
      LOG.info("数据发生变化, 延迟生效 = [{}]", filePath);
        synchronized (CacheMapManager.class) {
            CacheMapManager.addKeyCache(filePath, this);
        }
    } else if (oldDataSign == null || !oldDataSign.equals(newDataSign)) {

      LOG.info("数据发生变化, 监听路径 = [{}]", nodeData.getPath());

      // 若不相同 则调用业务回调
      InputStream ins = null;
      boolean loaded = false;
      try {
        String configData;

        // relationinfo和sys-param特殊处理
        if (isSpecialNode(dataPath)) {
          configData = data.substring(SysConfig.LEFT_TRIM_SIZE);
        } else {
          configData = CacheMapManager.getRedisConfig(filePath, distPath);
          if (StringUtils.isEmpty(configData)) {
            String dfsId = data.substring(SysConfig.LEFT_TRIM_SIZE);
            byte[] configDataArr = DfsFactory.getInstance().doDownload(dfsId, null, null);
            configData = new String(configDataArr, SysConfig.DFS_ENCODING);
          }
        }

        // Caches the text before reload, so a later event for this path finds a local copy and can
        // be deferred.
        CacheMapManager.addCache(filePath, configData);
        ins = new ByteArrayInputStream(configData.getBytes(encoding));
        listener.reload(ins);
        loaded = true;
      } catch (Exception ex) {
        LOG.error("调用业务回调类失败", ex);
      } finally {
        IOUtils.closeQuietly(ins);
      }

      // Only a successful load takes the new sign, so a failed one is written back as not ok and
      // the same data is loaded again on its next event.
      ok = loaded;
      if (loaded) {
        oldDataSign = newDataSign;// 赋值给老数据
      }

      // 获取更新时间存储以传递给客户端
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // Set whenever a reload was attempted, whether or not it succeeded.
      updateTime = dateFormat.format(new Date());
    }

    long endTime = System.currentTimeMillis();
    long duration = endTime - startTime;
    // Redis key of the form load_<filePath>_<APP_IP>, holding this event's duration in
    // milliseconds.
    String load = "load_" + filePath + "_" + SysConfig.APP_IP;
    if (LOG.isInfoEnabled()) {
      LOG.info("{} 配置数据变更完毕, 注册路径 = [{}], 耗时 = [{} 毫秒]", load, nodeData.getPath(), duration);
      LOG.info("{} = {}", load, String.valueOf(duration));
    }

    // 回写配置加载信息到redis缓存中
    JedisUtil.set(load, String.valueOf(duration));

    updateMacInfo();
  }

  /**
   * 节点修改
   *
   * @param data
   */
  @Override
  public void nodeChanged(String data) throws AmberException {
    // 提供特殊判断
    // 判断节点是否被删除 若被删除则 不允许删除
    // 若被删除 不允许处理
    if (StringUtils.isEmpty(data)) {
      if (LOG.isInfoEnabled()) {
        LOG.info("节点被删除, 节点路径 = [{}]", filePath);
      }
      return;
    }

    // 否则处理

    long startTime = System.currentTimeMillis();
    if (LOG.isInfoEnabled()) {
      LOG.info("配置数据变更触发, 注册路径 = [{}], 数据 = [{}]", filePath, data);
    }

    // Unlike the node-data event, the whole string is hashed and passed on untrimmed, with no
    // Redis, DFS or deferral step.
    String newDataSign = EncryptionUtil.md5(data);// 获取到新的信息

    if (StringUtils.isEmpty(distPath)) {
      LOG.info("当前服务器没有监听配置, 监听路径 = [{}]", distPath);
      return;
    }


    if (oldDataSign == null || !oldDataSign.equals(newDataSign)) {

      LOG.info("数据发生变化, 监听路径 = [{}]", filePath);

      // 若不相同 则调用业务回调
      InputStream ins = null;
      boolean loaded = false;
      try {

        ins = new ByteArrayInputStream(data.getBytes(encoding));
        listener.reload(ins);
        loaded = true;
      } catch (Exception ex) {
        LOG.error("调用业务回调类失败", ex);
      } finally {
        IOUtils.closeQuietly(ins);
      }

      // A failed reload keeps the previous hash, so the same content is tried again on its next
      // event.
      ok = loaded;
      if (loaded) {
        oldDataSign = newDataSign;// 赋值给老数据
      }
    }
    if (LOG.isInfoEnabled()) {
      long endTime = System.currentTimeMillis();
      LOG.info("配置数据变更完毕, 注册路径 = [{}], 耗时 = [{} 毫秒]", filePath, (endTime - startTime));
    }

    // 获取更新时间存储以传递给客户端
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Refreshed even when the hash matched and nothing was reloaded.
    updateTime = dateFormat.format(new Date());

    updateMacInfo();
  }

  /** @return the distPath */
  public String getDistPath() {
    return distPath;
  }

  /**
   * 设置当前数据的md5并回写客户端信息
   *
   * @param md5
   */
  public void updateMacInfo(String md5) {
    // Recording the hash makes a later event carrying the same content skip its reload.
    this.oldDataSign = md5;
    updateMacInfo();
  }

  public void updateMacInfo() {
    // Falls back to the current time when no event has yet set updateTime.
    if (StringUtils.isEmpty(updateTime)) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      updateTime = dateFormat.format(new Date());
    }

    MachineBean bean = new MachineBean();
    bean.setOk(ok);
    bean.setData(updateTime);
    bean.setMd5(oldDataSign);

    // With no distPath, nothing is written to ZooKeeper; the call only logs.
    if (StringUtils.isEmpty(distPath)) {
      if (LOG.isInfoEnabled()) {
        LOG.info("注册监听，回写客户端, ==> {}", filePath);
      }
      return;
    }


    // IP 写数据
    String basePath = PathCreator.getConfigPath();
    try {
      // Exact match on filePath, so the relationinfo node is never written back.
      if (!"relationinfo".equals(filePath)) {
        Gson gson = new GsonBuilder().create();

        // 若ZK中已有相同md5的记录则保留其原有更新时间
        String machineData =
            ZkClientMonitorAndLoader.getInstance()
                .getMachineInfo(basePath + distPath, SysConfig.APP_IP);
        if (StringUtils.isNotEmpty(machineData)) {
          MachineBean old = gson.fromJson(machineData, MachineBean.class);
          if (old != null) {
            // When ZooKeeper already holds this hash for this IP, its stored time is kept, so a
            // write-back of unchanged content leaves the recorded update time as it was.
            if (StringUtils.isNotEmpty(old.getMd5()) && old.getMd5().equals(oldDataSign)) {
              bean.setData(old.getData());
            }
          }
        }

        String addResult =
            ZkClientMonitorAndLoader.getInstance().addMachineInfo(basePath + distPath,
                SysConfig.APP_IP, gson.toJson(bean));

        // addMachineInfo returns "1" on success; any other result is only logged.
        if ("1".equals(addResult)) {
          if (LOG.isInfoEnabled()) {
            LOG.info("注册监听成功，回写客户端成功, ==> {}", filePath);
          }
        } else {
          if (LOG.isInfoEnabled()) {
            LOG.info("注册监听失败，回写客户端失败, ==> {}", filePath);
          }
        }
      }
    } catch (Exception e) {
      // Write-back failures are logged and not thrown, so a reload that already finished is not
      // reported to the caller as failed.
      LOG.error("回写ZK，告知注册更新失败", e);
    }

  }

  private boolean isSpecialNode(String nodePath) {
    // Suffix match, so any path ending in relationinfo or sys-param counts.
    return nodePath.endsWith("relationinfo") || nodePath.endsWith("sys-param");
  }
  
  public boolean isRequired(){
    return this.required;
  }
}
