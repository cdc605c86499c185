/*
 * Fallback when no backend is recognised: it always reports itself usable and only logs each level
 * request.
 */
package io.proton.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoopLogOp implements LogOp {
    private static final Logger LOG = LoggerFactory.getLogger(NoopLogOp.class);

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void setLevel(String logName, String levelName) {
        LOG.info("Skip setLevel, logName: {}, levelName: {}", logName, levelName);
    }
}
