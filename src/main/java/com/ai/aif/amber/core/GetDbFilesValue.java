/*
 * Loads database configuration table data, either as the raw JSON string, as a list of maps, or as
 * an array of beans of a caller-given class. In remote mode (SysConfig.isRemote) the JSON for a
 * path comes from GetConfigValueUtil; otherwise getDBConfig hands the work to the supplied
 * IDbCommander and the other two methods return null. Bean conversion parses the JSON into a list
 * with Gson, renames each map key through fieldMap or a camel-case conversion, and fills a new
 * instance of the class per element with BeanUtils. The fieldMap is per-instance state, so
 * setFieldMap must be called on the same instance before getDBConfig for its overrides to apply.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.core.intf.IDbCommander;
import com.ai.aif.amber.core.intf.IGetDbFilesValue;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.JsonToList;
import com.ai.aif.amber.util.SysConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.DateTimeConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取数据库配置信息
 * 
 */
public class GetDbFilesValue implements IGetDbFilesValue {

    private static final Logger LOG = LoggerFactory.getLogger(GetDbFilesValue.class);
    /**
     * Column-name to bean-property overrides consulted by getMappedField; while null, every key
     * goes through the camel-case conversion.
     */
    private Map<String, String> fieldMap;

    /**
     * Package-private, so code outside this package obtains instances through getInstance.
     */
    GetDbFilesValue() {
    }

    /**
     * 产生一个GetDbFilesValue 实例
     * 
     * @return 实例对象
     */
    public static GetDbFilesValue getInstance() {
        // A new object on each call, so a fieldMap set on one instance never affects another.
        return new GetDbFilesValue();
    }

    /**
     * 获取数据库配置表数据，返回 Json格式
     * 
     * @param path
     *            数据表
     * 
     * @return 数据Json格式数据
     */
    @Override
    public String getDBFileByJson(String path) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetDbFilesValue.getDBFileByJson called, path = [{}]", path);
        }
        // Stays null in local mode or when the fetch throws; the exception is only logged, so
        // callers must expect null.
        String dbJson = null;
        try {
            if (SysConfig.isRemote()) {
                LOG.info("getDBFileByJson生产模式,连接ZK,获取数据库配置表信息开始");
                dbJson = GetConfigValueUtil.getStringConfig(path);
                LOG.info("getDBFileByJson生产模式,连接ZK,获取数据库配置表信息结束");
            }
        } catch (Exception e) {
            LOG.error("对外接口getDBFileByJson根据数据库配置表获取数据库配置表数据失败", e);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetDbFilesValue.getDBFileByJson finished, json = [{}]", dbJson);
        }
        return dbJson;
    }

    /**
     * 获取数据库配置表数据，返回 List格式
     * 
     * @param path
     *            数据表
     * @return 数据list
     */
    @Override
    public List<Map<String, Object>> getDBFileByList(String path) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetDbFilesValue.getDBFileByList called, path = [{}]", path);
        }
        // As with the JSON variant, the result is null in local mode or on any failure, since
        // exceptions are logged and not rethrown.
        List<Map<String, Object>> ls = null;
        try {
            if (SysConfig.isRemote()) {
                LOG.info("getDBFileByList生产模式,连接ZK,获取数据库配置表信息开始");
                String zKData = GetConfigValueUtil.getStringConfig(path);
                ls = JsonToList.jsonTolistKeyMaps(zKData);
                LOG.info("getDBFileByList生产模式,连接ZK,获取数据库配置表信息结束");
            }
        } catch (Exception e) {
            LOG.error("对外接口 getDBFileByList 根据数据库配置表获取数据库配置表数据失败", e);
        }
        return ls;
    }

    /**
     * <p>
     * 根据表名获取数据库配置信息
     * </p>
     * 
     * @param tableName
     *            表名
     * @param clazz
     *            数据模型
     * @param commander
     *            数据库命令
     * @return 返回 clazz 数组
     */
    @Override
    public <T> T[] getDBConfig(final String tableName, final Class<T> clazz, final IDbCommander<T> commander) throws AmberException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GetDbFilesValue.getDBFileByList called, tableName = [{}]", tableName);
        }
        // A failed remote fetch gives null JSON, which Gson parses to null, so the caller receives
        // an empty array rather than an error.
        if (SysConfig.isRemote()) {
            String jsonValue = getDBFileByJson(tableName);
            return getDBConfigByJson(jsonValue, clazz);
        }
        // In local mode the commander supplies the array directly and fieldMap plays no part.
        return commander.command();
    }

    @SuppressWarnings("unchecked")
    private <T> T[] getDBConfigByJson(String jsonValue, final Class<T> clazz) throws AmberException {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("GetDbFilesValue.getDBConfigByJson called, jsonValue = [{}]", jsonValue);
            }
            // json 转 映射
            final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            // A private ConvertUtilsBean replaces the java.sql.Date converter with one using
            // "yyyy-MM-dd HH:mm:ss", so date strings from the JSON can populate java.sql.Date
            // properties without touching BeanUtils' shared default converters.
            final DateTimeConverter dtConverter = new DateConverter();
            dtConverter.setPattern("yyyy-MM-dd HH:mm:ss");
            final ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
            convertUtilsBean.deregister(Date.class);
            convertUtilsBean.register(dtConverter, Date.class);
            final BeanUtilsBean beanUtilsBean = new BeanUtilsBean(convertUtilsBean);
            // With a raw List type Gson builds generic structures: JSON objects become maps and
            // numbers become Double, which BeanUtils then converts to each property's type.
            final Type listType = new TypeToken<List>() {
            }.getType();
            final List objList = gson.fromJson(jsonValue, listType);
            final int size = objList == null ? 0 : objList.size();
            // A generic T[] cannot be created with new, so the array is built reflectively with
            // exactly size slots, which keeps index within range in the loop.
            final T[] result = (T[]) Array.newInstance(clazz, size);
            if (objList != null && !objList.isEmpty()) {
                int index = 0;
                for (Object item : objList) {
                    // 反映射
                    final Map<String, Object> valueMap = this.clonePopulateMap((Map<String, Object>) item);
                    // The target class needs an accessible no-argument constructor.
                    final T bean = clazz.newInstance();
                    // BeanUtils sets properties whose names match the renamed keys; keys with no
                    // matching writable property are skipped.
                    beanUtilsBean.populate(bean, valueMap);
                    result[index] = bean;
                    index++;
                }
            }
            return result;
        } catch (Exception ex) {
            // Parse, cast, instantiation and population failures all surface as one AmberException
            // with an empty message and the original cause.
            throw new AmberException("", ex);
        }
    }

    /**
     * Builds a new map instead of renaming in place; if two source keys map to the same name, e.g.
     * "USER_NAME" and "user_name" both to "userName", whichever the source map yields later wins.
     */
    private Map<String, Object> clonePopulateMap(Map<String, Object> source) {
        final Map<String, Object> dest = new HashMap<String, Object>();
        final Iterator<Map.Entry<String, Object>> it = source.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            Object val = entry.getValue();
            String newKey = getMappedField(key);
            dest.put(newKey, val);
        }
        return dest;
    }

    /**
     * Upper-cases the whole name, drops underscores, upper-cases the character after each
     * underscore and lower-cases the rest. With firstUpperCase false, "USER_NAME" becomes
     * "userName"; with true, "T_CODE" becomes "TCode".
     */
    private static String getCamelCaseString(String name, boolean firstUpperCase) {
        final StringBuilder sb = new StringBuilder();
        name = name.toUpperCase();
        boolean nextUpperCase = firstUpperCase;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '_') {
                nextUpperCase = true;
            } else {
                if (nextUpperCase) {
                    sb.append(String.valueOf(name.charAt(i)).toUpperCase());
                    nextUpperCase = false;
                } else {
                    sb.append(String.valueOf(name.charAt(i)).toLowerCase());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Stores the given map itself, so later changes made by the caller are seen by subsequent
     * conversions.
     */
    @Override
    public void setFieldMap(Map<String, String> fieldMap) {
        if (LOG.isDebugEnabled()) {
            final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            LOG.debug("GetDbFilesValue.setFieldMap called, fieldMap = [{}]", gson.toJson(fieldMap));
        }
        this.fieldMap = fieldMap;
    }

    /**
     * An explicit, case-sensitive match in fieldMap takes precedence over the camel-case default.
     */
    private String getMappedField(String fieldName) {
        if (fieldMap != null && fieldMap.containsKey(fieldName)) {
            return fieldMap.get(fieldName);
        }
        return getCamelCaseString(fieldName, false);
    }

}
