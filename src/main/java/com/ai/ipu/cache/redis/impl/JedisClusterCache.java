/*
 * Maps each cache call onto one or two JedisCluster commands and keeps no state beyond the client
 * given to the constructor. Values under String keys pass through the nested Serializer: put
 * writes Java-serialized bytes under the key's bytes, and get decodes them back. byte[] keys
 * bypass the Serializer and store byte[] values as given. Hash, counter and expiry methods use
 * String keys and plain String values. Redis replies become booleans by comparing them with OK or
 * 1.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.JedisCluster;

/**
 * Cache that runs every operation on the cluster client directly. String keys keep values encoded
 * by SERIALIZER under key.getBytes(); byte[] keys keep byte[] values as they are.
 */
public class JedisClusterCache implements IRedisCache {

    /**
     * Shared by all instances, which works because Serializer has no fields and keeps nothing
     * between calls.
     */
    protected static final Serializer SERIALIZER = new Serializer();

    /**
     * Protected, so subclasses issue their commands on this same client.
     */
    protected JedisCluster redisCache;

    public JedisClusterCache(JedisCluster redisCache) {
        this.redisCache = redisCache;
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        // Any result other than OK, compared without case, gives false; the empty start value
        // keeps equalsIgnoreCase from ever seeing null.
        String result = "";
        try {
            if (key instanceof String) {
                // The key is stored under its default-charset bytes and the value as a serialized
                // object, so get must be given the same String to decode it; put("a", 5) stores
                // the serialized Integer 5 under the bytes of "a".
                result = redisCache.set(key.toString().getBytes(), SERIALIZER.encode(value));
            } else if (key instanceof byte[]) {
                // This branch casts value to byte[], so raw keys carry only raw values, and get
                // returns them without decoding.
                result = redisCache.set((byte[]) key, (byte[]) value);
            } else {
                // IpuUtility.error ends the call with a RuntimeException carrying this message,
                // which keyErrors checks for an Integer key.
                IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
            }
        }
        catch (NullPointerException e) {
            // Each error call throws, so an empty String key raises the key message and any other
            // NullPointerException raises the value message.
            if (key instanceof String && StringUtil.isEmpty((String) key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public Object get(Object key) throws Exception {
        if (key instanceof String) {
            // An empty String key reads as absent without contacting Redis.
            if (StringUtil.isEmpty((String) key)) {
                return null;
            }
            // An absent key gives null bytes, which decode turns into null.
            return SERIALIZER.decode(redisCache.get(key.toString().getBytes()));
        }
        else if (key instanceof byte[]) {
            return redisCache.get((byte[]) key);
        }
        // Any key type other than String or byte[] reads as absent.
        return null;
    }

    @Override
    public boolean remove(Object key) throws Exception {
        // DEL replies with the number of keys removed, so the result is true only when the key
        // existed; the -1 start value gives false for other key types.
        long result = -1;
        if (key instanceof String) {
            result = redisCache.del((String) key);
        }
        else if (key instanceof byte[]) {
            result = redisCache.del((byte[]) key);
        }
        return result == 1;
    }

    @Override
    public void clear() throws Exception {
        // Every call throws, so entries must be removed one key at a time with remove.
        throw new Exception("集群不支持clear");
    }

    @Override
    public boolean keyExists(String cacheKey) {
        return redisCache.exists(cacheKey);
    }

    /**
     * Overload for the raw keys that put accepts; IRedisCache does not declare it.
     */
    public boolean keyExists(byte[] cacheKey) {
        return redisCache.exists(cacheKey);
    }

    @Override
    public Long incr(String key) {
        // INCR on an absent key counts from 0, so the first call returns 1.
        return redisCache.incr(key);
    }

    @Override
    public Long incrBy(String key, long step) {
        // After one incr, incrBy(key, 5) returns 6, as the counters test checks.
        return redisCache.incrBy(key, step);
    }

    @Override
    public Long expire(String key, int timeoutSeconds) {
        // Replies 1 when a timeout was set and 0 when the key does not exist.
        return redisCache.expire(key, timeoutSeconds);
    }

    @Override
    public Long expireAt(String key, long unixTimeSeconds) {
        // Takes an absolute Unix time in seconds, for example System.currentTimeMillis() / 1000 +
        // 100 for a deadline a hundred seconds ahead.
        return redisCache.expireAt(key, unixTimeSeconds);
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        String result = "";
        try {
            if (key instanceof String) {
                // SETEX sets the value and the timeout in one command, so the key never exists
                // without its expiry. The key and value rules are the same as for put without a
                // timeout.
                result = redisCache.setex(key.toString().getBytes(), timeoutSeconds, SERIALIZER.encode(value));
            } else if (key instanceof byte[]) {
                result = redisCache.setex((byte[]) key, timeoutSeconds, (byte[]) value);
            } else {
                IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
            }
        }
        catch (NullPointerException e) {
            if (key instanceof String && StringUtil.isEmpty((String) key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        // HMSET replies OK on success; it adds or overwrites the given fields and keeps the
        // others.
        return "OK".equalsIgnoreCase(redisCache.hmset(key, map));
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        // HSET replies 1 only for a new field. Overwriting an existing field replies 0, so this
        // method then returns false.
        return redisCache.hset(key, element, value) == 1;
    }

    @Override
    public long getMapLens(String key) {
        // Returns 0 for an absent key.
        return redisCache.hlen(key);
    }

    @Override
    public Set<String> getMapKeys(String key) {
        // Copies the fields into a sorted set, so they come back in string order, not server
        // order: fields 9, 2 and 10 come back as 10, 2, 9.
        Set<String> result = new TreeSet<String>(new MyComparator());
        result.addAll(redisCache.hkeys(key));
        return result;
    }

    @Override
    public List<String> getMapVals(String key) {
        // Values come in the server's order, which need not match the sorted order of getMapKeys.
        return redisCache.hvals(key);
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        // Checked first because HMGET on an absent key replies with one null per field. Here an
        // absent key gives an empty list instead, so takeMapVals(absent, "2") returns [] rather
        // than [null].
        if (keyExists(key)) {
            return redisCache.hmget(key, fields);
        }
        return new ArrayList<String>();
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        // HDEL replies with the number of fields removed, and the result is true only when that
        // count is exactly 1.
        return redisCache.hdel(key, elements) == 1;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        return redisCache.hexists(key, element);
    }

    @Override
    public Long publish(Object channel, Object message) throws Exception {
        if (channel instanceof String) {
            // Return codes: -1 unsupported channel type, -2 empty channel, -3 empty message.
            if (StringUtil.isEmpty((String) channel)) {
                return -2L;
            }
            // The message is cast to the channel's type: String here, byte[] in the branch below.
            if (StringUtil.isEmpty((String) message)) {
                return -3L;
            }
            // PUBLISH replies with the number of subscribers that received the message, which is 0
            // when no one listens.
            return redisCache.publish((String) channel, (String) message);
        }
        else if (channel instanceof byte[]) {
            if (ArrayUtil.isEmpty((byte[]) channel)) {
                return -2L;
            }
            if (ArrayUtil.isEmpty((byte[]) message)) {
                return -3L;
            }
            return redisCache.publish((byte[]) channel, (byte[]) message);
        }
        else {
            return -1L;
        }
    }

    @Override
    public void subscribe(AbstractPubSubListener abstractPubSubListener, String... channels) throws Exception {
        // Blocks until the listener unsubscribes.
        redisCache.subscribe(abstractPubSubListener, channels);
    }

    @Override
    public String getElementValue(String key, String element) {
        // Returns null when either the key or the field is absent.
        return redisCache.hget(key, element);
    }

    /**
     * No transaction is opened here, so there is nothing to commit.
     */
    @Override
    public void commit() {
    }

    /**
     * No transaction is opened here, so there is nothing to roll back.
     */
    @Override
    public void rollback() {
    }

    /**
     * The cluster client belongs to the caller and stays open.
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * Plain Java serialization of cached values.
     */
    protected static class Serializer {

        /**
         * The ObjectOutputStream is closed before toByteArray so that its buffered block data is
         * flushed into bytes; reading bytes inside the try could give a truncated stream.
         */
        public byte[] encode(Object value) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            return bytes.toByteArray();
        }

        public Object decode(byte[] bytes) throws IOException, ClassNotFoundException {
            // A null input returns null instead of failing on a null buffer.
            if (bytes == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                // Rebuilds the object graph that encode wrote; its class must be loadable here, or
                // ClassNotFoundException propagates.
                return in.readObject();
            }
        }
    }

    /**
     * Orders the keys of getMapKeys in natural string order.
     */
    protected static class MyComparator implements Comparator<String> {

        @Override
        public int compare(String o1, String o2) {
            // compareTo orders by UTF-16 code units, so "10" comes before "2" and "2" before "9".
            return o1.compareTo(o2);
        }
    }
}
