/*
 * Checks that start-up throws AmberException when a required callback's file has no node, since
 * nothing is published before startAmber.
 */
package com.ai.aif.amber.required;

import com.ai.aif.amber.AmberTestSupport;
import com.ai.aif.amber.exception.AmberException;

import org.junit.Test;

public class RequiredCallbackTest extends AmberTestSupport {

    @Test(expected = AmberException.class)
    public void requiredCallbackWithoutItsNodeFailsStartUp() throws Exception {
        startServices(true, "com.ai.aif.amber.required");
        startAmber();
    }
}
