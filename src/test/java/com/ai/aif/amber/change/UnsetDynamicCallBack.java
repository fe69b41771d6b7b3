/*
 * Listens via unset.file, which stays unset, so that node name is used.
 */
package com.ai.aif.amber.change;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.anno.AmberUpdate;

@AmberUpdate("{unset.file}")
public class UnsetDynamicCallBack extends AmberTestSupport.Recorder {
}
