/*
 * Declares the cache operations that code uses without knowing which Redis client serves them, and
 * JedisClusterCache implements them over a cluster client. Value methods take their key as an
 * Object, so the implementation decides which key types it accepts. Counter, expiry and hash
 * methods take String keys only.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Redis cache: values under String or byte[] keys, counters, expiry, hashes, publish and
 * subscribe, and the commit, rollback and close of what the implementation holds open.
 */
public interface IRedisCache {

    boolean put(Object key, Object value) throws Exception;

    Object get(Object key) throws Exception;

    boolean remove(Object key) throws Exception;

    void clear() throws Exception;

    boolean keyExists(String cacheKey);

    void close() throws Exception;

    Long incr(String key);

    Long incrBy(String key, long step);

    Long expire(String key, int timeoutSeconds);

    Long expireAt(String key, long unixTimeSeconds);

    boolean put(Object key, Object value, int timeoutSeconds) throws Exception;

    boolean putMap(String key, Map<String, String> map);

    boolean putMapElement(String key, String element, String value);

    long getMapLens(String key);

    Set<String> getMapKeys(String key);

    List<String> getMapVals(String key);

    List<String> takeMapVals(String key, String... fields);

    boolean delMapElement(String key, String... elements);

    boolean mapElementExist(String key, String element);

    Long publish(Object channel, Object message) throws Exception;

    void subscribe(AbstractPubSubListener abstractPubSubListener, String... channels) throws Exception;

    String getElementValue(String key, String element);

    /**
     * commit and rollback end any transaction the implementation holds open; an implementation
     * without one may leave both empty.
     */
    void commit();

    void rollback();
}
