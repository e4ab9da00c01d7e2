package com.ai.ipu.cache.config;

import com.ai.ipu.basic.util.IpuUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Cache settings, read once from cache.properties on the classpath. A line
 * {@code <cacheName>.transaction=true} marks that cache name transactional.
 */
public class IpuCacheConfig {

    private static final Properties CONFIG = new Properties();

    static {
        try (InputStream in = IpuCacheConfig.class.getClassLoader().getResourceAsStream("cache.properties")) {
            if (in != null) {
                CONFIG.load(in);
            }
        }
        catch (IOException e) {
            IpuUtility.error("读取缓存配置cache.properties失败", e);
        }
    }

    public static boolean needTranscation(String cacheName) {
        return Boolean.parseBoolean(CONFIG.getProperty(cacheName + ".transaction"));
    }
}
