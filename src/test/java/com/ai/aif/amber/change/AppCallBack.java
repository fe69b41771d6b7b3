/*
 * Records app.properties reloads for ConfigChangeTest's APP list.
 */
package com.ai.aif.amber.change;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.anno.AmberUpdate;

@AmberUpdate("app.properties")
public class AppCallBack extends AmberTestSupport.Recorder {
}
