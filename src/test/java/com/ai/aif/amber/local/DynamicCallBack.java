/*
 * Listens via local.file, which LocalModeTest maps to mapped.properties.
 */
package com.ai.aif.amber.local;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.anno.AmberUpdate;

@AmberUpdate("{local.file}")
public class DynamicCallBack extends AmberTestSupport.Recorder {
}
