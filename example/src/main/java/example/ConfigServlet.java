/*
 * Handles a GET by loading the file named in the file parameter through GetFilesPathValue. It
 * writes that file's properties as UTF-8 plain text with Properties.list, which prints a header
 * line and shortens long values.
 */
package example;

import com.ai.aif.amber.core.GetFilesPathValue;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /config?file=name prints that config file's properties.
 */
public class ConfigServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain;charset=utf-8");
        GetFilesPathValue.getInstance().getPropertiesConfig(req.getParameter("file")).list(resp.getWriter());
    }
}
