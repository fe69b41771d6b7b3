/*
 * Runs one Amber start-up for all tests, after app, message and table files and a sys-param node
 * exist. The tests then check, in name order, callback registration and machine nodes, file reads
 * with a Redis fallback, table data mapped onto beans, and listener removal. The tests share that
 * start-up's state, and d_ removes every listener. So d_ must stay last, which NAME_ASCENDING with
 * the a_ to d_ prefixes ensures.
 */
package com.ai.aif.amber.remote;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.bean.MachineBean;
import com.ai.aif.amber.bean.SysParamHolder;
import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.GetDbFilesValue;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.amber.util.encrypt.EncryptionUtil;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteStartTest extends AmberTestSupport {
    /**
     * One T_USER row as JSON keyed by column name. ID is mapped to userId in c_, and CREATE_DATE
     * is parsed into createDate.
     */
    private static final String USERS = "[{\"USER_NAME\":\"amy\",\"CREATE_DATE\":\"2020-01-31 08:30:00\",\"ID\":\"7\"}]";

    @BeforeClass
    public static void start() throws Exception {
        // The no-argument getInputStreamConfig() in b_ returns the content of the file this
        // property names.
        System.setProperty("message.key", "message.properties");
        startServices(true, "com.ai.aif.amber.remote");
        publish("app.properties", "name=remote\n");
        publish("message.properties", "msg=hello\n");
        publish("T_USER", USERS);
        // Text that is not JSON, so that c_ can check the parse failure.
        publish("T_BAD", "not json");
        // sys-param is written as a plain node, not published. a_ reads its effectImmediately
        // value through SysParamHolder.
        writeNode("sys-param", "{\"effectImmediately\":\"true\"}");
        // Started after every node exists, so start-up sees them all.
        startAmber();
    }

    @Test
    public void a_startUpRegistersCallbacksAndWritesNodes() throws Exception {
        assertTrue(SysConfig.isRemote());
        assertEquals("true", SysParamHolder.getInstance().getSysParam().getEffectImmediately());
        String configPath = PathCreator.getConfigPath();
        // The machine node for this host holds MachineBean JSON. Its md5 must equal the MD5 of the
        // exact published content.
        MachineBean machine = new Gson().fromJson(read(configPath + "app.properties/" + SysConfig.APP_IP), MachineBean.class);
        assertTrue(machine.isOk());
        assertEquals(EncryptionUtil.md5("name=remote\n"), machine.getMd5());
        assertFalse("optional callback without node is skipped", exists(configPath + "absent.properties"));
        assertTrue(exists(PathCreator.getAppNodePath() + "/" + SysConfig.APP_IP));
        // Start-up leaves an init_ key for this host in Redis.
        assertNotNull(JedisUtil.get("init_" + SysConfig.APP_IP));
        JedisUtil.set("amber-test-key", "v");
        assertEquals("v", JedisUtil.get("amber-test-key"));
    }

    @Test
    public void b_readsReturnPublishedContentThenRedisCopy() throws Exception {
        GetFilesPathValue files = GetFilesPathValue.getInstance();
        assertEquals("name=remote\n", IOUtils.toString(files.getInputStreamConfig("app.properties"), "utf-8"));
        assertEquals("remote", files.getPropertiesConfig("app.properties").getProperty("name"));
        assertEquals("msg=hello\n", IOUtils.toString(files.getInputStreamConfig(), "utf-8"));

        // redis.properties was never published, so its read finds the Redis key made of the config
        // path plus the file name.
        JedisUtil.set(PathCreator.getConfigPath() + "redis.properties", "from=redis");
        assertEquals("redis", files.getPropertiesConfig("redis.properties").getProperty("from"));

        // Dropping the cached copy makes the read below go back to the source.
        CacheMapManager.removeCache("sys-param");
        assertEquals("sys-param is read from its node, not from DFS", "{\"effectImmediately\":\"true\"}",
                IOUtils.toString(files.getInputStreamConfig("sys-param"), "utf-8"));

        // An unknown file gives a null stream but an empty Properties, not null.
        assertNull(files.getInputStreamConfig("unknown.properties"));
        assertTrue(files.getPropertiesConfig("unknown.properties").isEmpty());
    }

    @Test
    public void c_databaseTableConfig() throws Exception {
        GetDbFilesValue db = GetDbFilesValue.getInstance();
        // Only ID needs an entry; USER_NAME and CREATE_DATE still reach userName and createDate,
        // as the assertions below show.
        db.setFieldMap(Collections.singletonMap("ID", "userId"));
        User[] users = db.getDBConfig("T_USER", User.class, null);
        assertEquals(1, users.length);
        assertEquals("amy", users[0].getUserName());
        assertEquals("7", users[0].getUserId());
        // The time of day survives in the java.sql.Date, so formatting gives 08:30:00 back.
        assertEquals("2020-01-31 08:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(users[0].getCreateDate()));

        // Rows come back unmapped, keyed by the original column names.
        List<Map<String, Object>> rows = db.getDBFileByList("T_USER");
        assertEquals("amy", rows.get(0).get("USER_NAME"));
        try {
            // Unparseable table content throws AmberException with the parse error kept as its
            // cause.
            db.getDBConfig("T_BAD", User.class, null);
            fail();
        } catch (AmberException expected) {
            assertNotNull(expected.getCause());
        }
    }

    @Test
    public void d_removeAllListenerRemovesMachineNodeAndWatch() throws Exception {
        String machine = PathCreator.getConfigPath() + "app.properties/" + SysConfig.APP_IP;
        // Removing all listeners deletes this host's machine node and drops the watch, so a later
        // publish reaches no callback.
        AmberListener.getInstance().removeAllListener();
        assertFalse(exists(machine));
        publish("app.properties", "name=changed\n");
        // An event that should not come cannot be awaited, so a fixed 1.5 s gives a stray change
        // time to arrive.
        Thread.sleep(1500);
        assertTrue(AppCallBack.received(AppCallBack.class).isEmpty());
    }

    /**
     * Target bean for the T_USER mapping in c_.
     */
    public static class User {
        private String userName;
        private String userId;
        private java.sql.Date createDate;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public java.sql.Date getCreateDate() {
            return createDate;
        }

        public void setCreateDate(java.sql.Date createDate) {
            this.createDate = createDate;
        }
    }
}
