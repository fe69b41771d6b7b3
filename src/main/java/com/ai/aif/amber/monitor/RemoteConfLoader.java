package com.ai.aif.amber.monitor;

/**
 * 远程加载动态实现
 * 
 *
 */
public interface RemoteConfLoader {
  /**
   * 获取远程配置信息
   * 
   * @param instanceGroup
   * @param fileName
   * @return
   */
  public String getRemoteConfByIns(String instanceGroup, String fileName);
}
