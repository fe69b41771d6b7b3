/*
 * Example listener tied to app.properties by @AmberUpdate. Each reload gets the new content as a
 * stream, decodes it as UTF-8 and logs it. A read failure is logged instead of thrown, so no
 * exception leaves reload.
 */
package example;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each new content of app.properties.
 */
@AmberUpdate("app.properties")
public class AppCallBack implements IAmbUpListener {
    private static final Logger LOG = LoggerFactory.getLogger(AppCallBack.class);

    @Override
    public void reload(InputStream ins) {
        try {
            LOG.info("app.properties reloaded:\n{}", IOUtils.toString(ins, "utf-8"));
        } catch (Exception e) {
            LOG.error("reading app.properties failed", e);
        }
    }
}
