/*
 * Callback marked required on a file that is never published, so start-up must fail.
 */
package com.ai.aif.amber.required;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.anno.AmberUpdate;

@AmberUpdate(value = "absent.properties", required = true)
public class RequiredCallBack extends AmberTestSupport.Recorder {
}
