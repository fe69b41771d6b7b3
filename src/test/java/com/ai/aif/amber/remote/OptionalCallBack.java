/*
 * Callback on a file that is never published, so start-up skips it.
 */
package com.ai.aif.amber.remote;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.anno.AmberUpdate;

@AmberUpdate("absent.properties")
public class OptionalCallBack extends AmberTestSupport.Recorder {
}
