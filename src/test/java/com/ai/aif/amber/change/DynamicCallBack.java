/*
 * Listens via dyn.file, which ConfigChangeTest sets to dyn.properties.
 */
package com.ai.aif.amber.change;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.anno.AmberUpdate;

@AmberUpdate("{dyn.file}")
public class DynamicCallBack extends AmberTestSupport.Recorder {
}
