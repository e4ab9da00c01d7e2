/*
 * Checks needTranscation against the cache.properties on the test classpath: txcache is
 * transactional and plain is not.
 */
package com.ai.ipu.cache.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IpuCacheConfigTest {

    @Test
    public void onlyConfiguredNamesNeedTransaction() {
        assertTrue(IpuCacheConfig.needTranscation("txcache"));
        assertFalse(IpuCacheConfig.needTranscation("plain"));
    }
}
