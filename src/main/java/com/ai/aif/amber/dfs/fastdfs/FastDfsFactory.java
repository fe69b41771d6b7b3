/*
 * Talks to a FastDFS cluster through the csource client. It uploads a string and returns its id,
 * and it downloads bytes by id, with optional DES or AES encryption on the way in and out. The
 * static block builds a single instance, and its init turns SysConfig settings into key=value
 * lines and hands them to ClientGlobal through a temporary file. Each transfer opens its own
 * tracker connection, closes it in finally, and wraps any failure in AmberException. The
 * group/remote-name id that doUpload returns is what doDownload splits again.
 */
package com.ai.aif.amber.dfs.fastdfs;

import com.ai.aif.amber.dfs.iterf.IDfsFactory;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.StringUtil;
import com.ai.aif.amber.util.SysConfig;
import com.google.common.io.Files;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分布式文件系统接口实现类
 */
public final class FastDfsFactory implements IDfsFactory {

    private static final Logger LOG = LoggerFactory.getLogger(FastDfsFactory.class);

    private static FastDfsFactory instance = null;
    private boolean bInit = false;

    static {
        instance = new FastDfsFactory();
    }

    private FastDfsFactory() {
        init();
    }

    public static FastDfsFactory getInstance() {
        if (null == instance) {
            instance = new FastDfsFactory();
        }
        return instance;
    }

    @Override
    public String doUpload(String content, String fileName) throws AmberException {
        return doUpload(content, fileName, null, null);
    }

    @Override
    public String doUpload(String content, String fileName, String encryptType, String strDefaultKey)
            throws AmberException {
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;
        try {
            TrackerClient tracker = new TrackerClient();
            trackerServer = tracker.getConnection();
            storageServer = tracker.getStoreStorage(trackerServer);
            StorageClient client = new StorageClient(trackerServer, storageServer);
            // The string is always encoded as UTF-8 before any encryption, whatever charset is
            // written to the client configuration.
            byte[] data = content.getBytes("utf-8");

            // encryptType is matched against the EncryptMethod values, so null or any other value
            // uploads the bytes unencrypted. Unlike download, the key is not checked for blank
            // here.
            if (EncryptMethod.DES.getValue().equals(encryptType)) {
                DES des = new DES(strDefaultKey);
                data = des.encrypt(data);
            } else if (EncryptMethod.AES.getValue().equals(encryptType)) {
                AES aes = new AES(strDefaultKey);
                data = aes.encrypt(data);
            }
            // The extension comes from Guava's Files.getFileExtension, so report.tar.gz gives gz
            // and a name without a dot gives an empty string.
            String[] results = client.upload_file(null, data, Files.getFileExtension(fileName), null);

            // A successful upload yields exactly two parts, the group name and the remote name.
            // They are joined into an id such as group1/M00/00/00/abc.txt.
            if (null == results || 2 != results.length) {
                LOG.error("Upload file [{}] fail.", fileName);
                throw new Exception("Upload file [{" + fileName + "}] fail.");
            } else {
                return results[0] + "/" + results[1];
            }
        } catch (Exception e) {
            // Every failure is rethrown as AmberException, including the explicit one above and a
            // null content or fileName.
            LOG.error("上传失败：", e);
            throw new AmberException("上传失败", e);

        } finally {
            // Each connection is closed on its own, and a close error is only logged so it cannot
            // hide the result or the original exception.
            if (storageServer != null) {
                try {
                    storageServer.close();
                } catch (Exception e) {
                    LOG.error(" storage server close error:", e);
                }
            }
            if (trackerServer != null) {
                try {
                    trackerServer.close();
                } catch (Exception e) {
                    LOG.error(" tracker server close error:", e);
                }
            }
        }
    }

    public byte[] doDownload(String dfsId) throws AmberException {
        return doDownload(dfsId, null, null);
    }

    @Override
    public byte[] doDownload(String dfsId, String encryptType, String strDefaultKey) throws AmberException {
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;
        byte[] data = null;
        TrackerClient tracker = new TrackerClient();

        try {
            trackerServer = tracker.getConnection();
            // No storage server is looked up here, so storageServer stays null, is passed to
            // StorageClient as null, and its close in finally is skipped.
            StorageClient client = new StorageClient(trackerServer, storageServer);
            // The group is the text before the first slash, so group1/M00/00/00/abc.txt gives
            // group1 and the remote name M00/00/00/abc.txt. An id without a slash makes indexOf
            // return -1, so substring throws and the catch wraps the error in AmberException.
            String groupName = dfsId.substring(0, dfsId.indexOf("/"));
            data = client.download_file(groupName, dfsId.substring(groupName.length() + 1));
            // A null or empty first result triggers exactly one more attempt with the same
            // arguments. A second empty result is passed on as it is.
            if (data == null || data.length == 0) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("----dfsId:" + dfsId + "------第一次data数组长度为空");
                }
                data = client.download_file(groupName, dfsId.substring(groupName.length() + 1));
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("----dfsId:" + dfsId + "------解密前data数组长度："
                        + (data == null ? "数据为空" : data.length));
            }
            // Decryption needs both a matching encryptType and a non-blank key. Otherwise the
            // downloaded bytes are returned unchanged.
            if (EncryptMethod.DES.getValue().equals(encryptType) && StringUtils.isNotBlank(strDefaultKey)) {
                DES des = new DES(strDefaultKey);
                data = des.decrypt(data);
            } else if (EncryptMethod.AES.getValue().equals(encryptType) && StringUtils.isNotBlank(strDefaultKey)) {
                AES aes = new AES(strDefaultKey);
                data = aes.decrypt(data);


            }
            return data;
        } catch (Exception e) {
            LOG.error("下载失败", e);
            throw new AmberException("下载失败", e);

        } finally {
            if (storageServer != null) {
                try {
                    storageServer.close();
                } catch (Exception e) {
                    LOG.error(" storage server close error:", e);
                }
            }
            if (trackerServer != null) {
                try {
                    trackerServer.close();
                } catch (Exception e) {
                    LOG.error(" tracker server close error:", e);
                }
            }
        }

    }

    /**
     * The unit comes from the base-1024 logarithm. For 1536, log10(1536)/log10(1024) is about
     * 1.06, which truncates to 1, and 1536/1024 = 1.5 prints as 1.5 KB. Zero and negative sizes
     * give 0 with no unit.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private synchronized void init() {
        if (!bInit) {
            try {

                List<String> configList = getConfigList();
                String configParams = StringUtil.join(configList, IOUtils.LINE_SEPARATOR);
                initClientGlobal(configParams);
                bInit = true;
            } catch (Exception e) {
                LOG.error("init fast dfs client config file error.", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * 以配置文件的格式应用客户端配置, 每行一项
     */
    public static void initClientGlobal(String configParams) throws Exception {
        // ClientGlobal.init takes a file path, so the lines are written to a temp file first and
        // deleted in finally whether init succeeds or not. AifsDfsFactory calls this too, and
        // whichever call runs last sets the tracker.
        File conf = File.createTempFile("fdfs_client", ".conf");
        try {
            FileUtils.writeStringToFile(conf, configParams, "utf-8");
            ClientGlobal.init(conf.getAbsolutePath());
        } finally {
            FileUtils.deleteQuietly(conf);
        }
    }

    /**
     * Builds one line per non-empty setting, such as connect_timeout=5 and tracker_server followed
     * by the configured value. The charset line is always present and defaults to UTF-8.
     */
    private static List<String> getConfigList() {
        List<String> configList = new ArrayList<String>();

        String connectTimeout = SysConfig.FAST_DFS_CONNECT_TIMEOUT;
        if (StringUtils.isNotEmpty(connectTimeout)) {
            configList.add("connect_timeout=" + connectTimeout);
        }
        String networkTimeout = SysConfig.FAST_DFS_NETWORK_TIMEOUT;
        if (StringUtils.isNotEmpty(networkTimeout)) {
            configList.add("network_timeout=" + networkTimeout);
        }
        String charset = SysConfig.FAST_DFS_CHARSET;
        if (StringUtils.isNotEmpty(charset)) {
            configList.add("charset=" + charset);
        } else {
            configList.add("charset=UTF-8");
        }
        String trackerServer = SysConfig.FAST_DFS_TRACKER_SERVER;
        if (StringUtils.isNotEmpty(trackerServer)) {
            configList.add("tracker_server=" + trackerServer);
        }

        //与 http 有关部分配置
        String trackerHttpPort = SysConfig.FAST_DFS_TRACKER_HTTP_PORT;
        // The http.* entries cover the tracker HTTP port, anti-steal token and secret key, and
        // each is written only when its setting is non-empty.
        if (StringUtils.isNotEmpty(trackerHttpPort)) {
            configList.add("http.tracker_http_port=" + trackerHttpPort);
        }
        String antiStealToken = SysConfig.FAST_DFS_ANTI_STEAL_TOKEN;
        if (StringUtils.isNotEmpty(antiStealToken)) {
            configList.add("http.anti_steal_token=" + antiStealToken);
        }
        String secretKey = SysConfig.FAST_DFS_SECRET_KEY;
        if (StringUtils.isNotEmpty(secretKey)) {
            configList.add("http.secret_key=" + secretKey);
        }

        return configList;

    }

}
