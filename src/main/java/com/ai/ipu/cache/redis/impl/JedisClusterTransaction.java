/*
 * Keeps one open MULTI per key for each thread, together with the node connection that carries it,
 * in two static thread-local maps that every instance used on that thread shares. Each keyed call
 * first asks getTxByKey, which returns the cached transaction or probes the cluster nodes one by
 * one with EXISTS and opens MULTI on the first node that reports the key. Writes and counters are
 * then queued on that transaction, while reads and existence checks go to the cluster client. The
 * queued commands run only when commit executes every transaction the thread holds. Rollback
 * discards them and close releases them, and all three empty both maps and close the connections.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

/**
 * Routes cache operations through a per-thread MULTI transaction when transactions are enabled for
 * the cache name. An operation uses the transaction opened on the node whose connection finds the
 * key. When no node reports the key, the call goes to the cluster client directly. A queued
 * command has no reply before commit, so a write reports the command as queued and a read returns
 * what the cluster holds.
 */
public class JedisClusterTransaction extends JedisClusterCache {

    protected String cacheName;

    /**
     * Read once in the constructor from the cache configuration; when it is false, every method
     * that checks it hands the call straight to the parent.
     */
    protected Boolean needTransaction;

    public JedisClusterTransaction(JedisCluster redisCache, String cacheName) {
        super(redisCache);
        needTransaction = IpuCacheConfig.needTranscation(cacheName);
    }

    /**
     * 存储key和tx的映射
     */
    private static ThreadLocal<Map<Object, Transaction>> txThreadLocal = new ThreadLocal<Map<Object, Transaction>>() {
        // Each thread starts with its own empty map, so get() never returns null here and one
        // thread's transactions stay out of another's commit; because the field is static, every
        // instance on the same thread shares this map.
        @Override
        protected Map<Object, Transaction> initialValue() {
            return new HashMap<Object, Transaction>();
        }
    };

    /**
     * 存储key和Jedis的映射
     */
    private static ThreadLocal<Map<Object, Jedis>> jedisThreadLocal = new ThreadLocal<Map<Object, Jedis>>() {
        // Holds the connection behind each transaction under the same key, so commit, rollback and
        // close can close it once the transaction is finished.
        @Override
        protected Map<Object, Jedis> initialValue() {
            return new HashMap<Object, Jedis>();
        }
    };

    @Override
    public boolean put(Object key, Object value) throws Exception {
        if (!needTransaction) {
            return super.put(key, value);
        }

        // A key that no node holds yet gets no transaction, so the first write of a new key is
        // applied at once instead of being queued.
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.put(key, value);
        }
        String result = "";
        try {
            if (key instanceof String) {
                // String keys are stored as their bytes with the value encoded by SERIALIZER; on
                // the byte[] path the value is stored as given and must already be a byte[].
                transaction.set(key.toString().getBytes(), SERIALIZER.encode(value));
                result = "OK";
            } else if (key instanceof byte[]) {
                transaction.set((byte[]) key, (byte[]) value);
                result = "OK";
            } else {
                IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
            }
        }
        catch (NullPointerException e) {
            // Only a NullPointerException is caught here; any other failure from encoding or
            // queuing reaches the caller.
            if (key instanceof String && StringUtil.isEmpty((String) key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }

        // Result stays "" for an unsupported key type or a caught exception, so only a queued write
        // yields true.
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public Object get(Object key) throws Exception {
        if (!needTransaction) {
            return super.get(key);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.get(key);
        }
        // Reads skip the transaction, so a value this thread queued with put is not seen here
        // until commit.
        if (key instanceof String) {
            if (StringUtil.isEmpty((String) key)) {
                return null;
            }
            else {
                // keyExists finds the transaction already cached for this key, so this check costs
                // one EXISTS on the cluster.
                if (keyExists((String) key)) {
                    return SERIALIZER.decode(redisCache.get(key.toString().getBytes()));
                }
            }
        }
        else if (key instanceof byte[]) {
            // byte[] keys return the raw bytes without decoding, unlike String keys.
            return redisCache.get((byte[]) key);
        }
        return null;
    }

    @Override
    public boolean remove(Object key) throws Exception {
        if (!needTransaction) {
            return super.remove(key);
        }
        Transaction transaction = getTxByKey(key);

        if (transaction == null) {
            return super.remove(key);
        }

        // Stays -1 for any other key type, so the call returns false without queuing anything.
        long result = -1;
        if (key instanceof String) {
            transaction.del((String) key);
            result = 1;
        }
        else if (key instanceof byte[]) {
            transaction.del((byte[]) key);
            result = 1;
        }
        // A node holds the key, so its queued delete counts as the one key deleted.
        return result == 1;
    }

    /**
     * unsupport clear command.
     * 
     * @throws Exception
     */
    @Override
    public void clear() throws Exception {
        throw new Exception("集群不支持clear");
    }

    @Override
    public boolean keyExists(String cacheKey) {
        if (!needTransaction) {
            return super.keyExists(cacheKey);
        }
        // Even a plain existence check opens MULTI on the node that holds the key, which enrolls
        // that node in this thread's next commit.
        Transaction transaction = getTxByKey(cacheKey);
        if (transaction == null) {
            return super.keyExists(cacheKey);
        }
        // The answer comes from the cluster, not from the commands queued so far.
        return redisCache.exists(cacheKey);
    }

    @Override
    public boolean keyExists(byte[] cacheKey) {
        if (!needTransaction) {
            return super.keyExists(cacheKey);
        }
        Transaction transaction = getTxByKey(cacheKey);
        if (transaction == null) {
            return super.keyExists(cacheKey);
        }
        return redisCache.exists(cacheKey);
    }

    @Override
    public Long incr(String key) {
        if (!needTransaction) {
            return super.incr(key);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.incr(key);
        }
        // The reply comes with commit.
        transaction.incr(key);
        // null marks a queued command; callers must not unbox it to a long.
        return null;
    }

    @Override
    public Long incrBy(String key, long step) {
        if (!needTransaction) {
            return super.incrBy(key, step);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.incrBy(key, step);
        }
        // The reply comes with commit.
        transaction.incrBy(key, step);
        return null;
    }

    @Override
    public Long expire(String key, int timeoutSeconds) {
        if (!needTransaction) {
            return super.expire(key, timeoutSeconds);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.expire(key, timeoutSeconds);
        }
        // The reply comes with commit.
        transaction.expire(key, timeoutSeconds);
        return null;
    }

    @Override
    public Long expireAt(String key, long unixTimeSeconds) {
        if (!needTransaction) {
            return super.expireAt(key, unixTimeSeconds);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.expireAt(key, unixTimeSeconds);
        }
        // The reply comes with commit.
        transaction.expireAt(key, unixTimeSeconds);
        return null;
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        if (!needTransaction) {
            return super.put(key, value, timeoutSeconds);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.put(key, value, timeoutSeconds);
        }

        String result = "";

        try {
            if (key instanceof String) {
                // The timeout is queued along with the value in the same SETEX; the value is
                // encoded only for String keys, as in put.
                transaction.setex(key.toString().getBytes(), timeoutSeconds, SERIALIZER.encode(value));
                result = "OK";
            } else if (key instanceof byte[]) {
                transaction.setex((byte[]) key, timeoutSeconds, (byte[]) value);
                result = "OK";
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
        if (!needTransaction) {
            return super.putMap(key, map);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.putMap(key, map);
        }
        // The reply comes with commit, so a queued write counts as done.
        transaction.hmset(key, map);
        return true;
    }

    @Override
    public long getMapLens(String key) {
        if (!needTransaction) {
            return super.getMapLens(key);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.getMapLens(key);
        }
        // The count comes from the cluster and leaves out fields queued by putMapElement.
        return redisCache.hlen(key);
    }

    @Override
    public Set<String> getMapKeys(String key) {
        if (!needTransaction) {
            return super.getMapKeys(key);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.getMapKeys(key);
        }
        // MyComparator sets the order, and fields it deems equal collapse into one entry.
        Set<String> result = new TreeSet<String>(new MyComparator());
        result.addAll(redisCache.hkeys(key));
        return result;
    }

    @Override
    public List<String> getMapVals(String key) {
        if (!needTransaction) {
            return super.getMapVals(key);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.getMapVals(key);
        }
        return redisCache.hvals(key);
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        if (!needTransaction) {
            return super.takeMapVals(key, fields);
        }
        // Called only so the key's node joins this thread's transaction; keyExists then reuses
        // that cached transaction.
        getTxByKey(key);
        if (keyExists(key)) {
            return redisCache.hmget(key, fields);
        }
        // Unlike the other reads, a missing key gives an empty list here instead of going to the
        // parent.
        return new ArrayList<String>();
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        if (!needTransaction) {
            return super.delMapElement(key, elements);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.delMapElement(key, elements);
        }
        // The reply comes with commit, so a queued delete counts as done.
        transaction.hdel(key, elements);
        return true;
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        if (!needTransaction) {
            return super.putMapElement(key, element, value);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.putMapElement(key, element, value);
        }
        // The reply comes with commit, so a queued write counts as done.
        transaction.hset(key, element, value);
        return true;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        if (!needTransaction) {
            return super.mapElementExist(key, element);
        }
        Transaction transaction = getTxByKey(key);
        if (transaction == null) {
            return super.mapElementExist(key, element);
        }
        return redisCache.hexists(key, element);
    }

    @Override
    public void close() throws Exception {
        try {
            // Transactions are released without EXEC, so their queued commands do not run; the
            // finally empties the map even if a close throws.
            Iterator<Entry<Object, Transaction>> it = txThreadLocal.get().entrySet().iterator();
            while (it.hasNext()) {
                it.next().getValue().close();
            }
        } finally {
            txThreadLocal.get().clear();
        }

        try {
            // Connections are closed in a second step, after their transactions.
            Iterator<Entry<Object, Jedis>> itJedis = jedisThreadLocal.get().entrySet().iterator();
            while (itJedis.hasNext()) {
                itJedis.next().getValue().close();
            }
        } finally {
            jedisThreadLocal.get().clear();
        }
    }

    @Override
    public Long publish(Object channel, Object message) throws Exception {
        if (!needTransaction) {
            return super.publish(channel, message);
        }
        // The channel is looked up as a key, so a transaction is used only when a key with the
        // channel's name exists on some node.
        Transaction transaction = getTxByKey(channel);
        if (transaction == null) {
            return super.publish(channel, message);
        }
        if (channel instanceof String) {
            if (StringUtil.isEmpty((String) channel)) {
                return -2L;
            }
            // On this path the message must be a String; an empty channel returns -2 and an empty
            // message -3, both before anything is queued.
            if (StringUtil.isEmpty((String) message)) {
                return -3L;
            }
            // The reply comes with commit.
            transaction.publish((String) channel, (String) message);
            return null;
        }
        else if (channel instanceof byte[]) {
            if (ArrayUtil.isEmpty((byte[]) channel)) {
                return -2L;
            }
            if (ArrayUtil.isEmpty((byte[]) message)) {
                return -3L;
            }
            transaction.publish((byte[]) channel, (byte[]) message);
            return null;
        }
        else {
            // -1 means the channel is neither a String nor a byte[].
            return -1L;
        }
    }

    @Override
    public void subscribe(AbstractPubSubListener abstractPubSubListener, String... channels) throws Exception {
        super.subscribe(abstractPubSubListener, channels);
    }

    @Override
    public String getElementValue(String key, String element) {
        if (!needTransaction) {
            return super.getElementValue(key, element);
        }
        // Called so the key's node joins the transaction; mapElementExist then finds the cached
        // one.
        getTxByKey(key);
        if (mapElementExist(key, element)) {
            return redisCache.hget(key, element);
        }
        return null;

    }

    /**
     * 事务的提交
     */
    @Override
    public void commit() {
        try {
            // Each EXEC runs one node's queued commands on that node's connection, so the nodes
            // commit one after another in map order, not as a single unit.
            Iterator<Entry<Object, Transaction>> it = txThreadLocal.get().entrySet().iterator();
            while (it.hasNext()) {
                it.next().getValue().exec();
            }
        } finally {
            // Cleared in finally, so the thread's next call starts with no transactions even when
            // an EXEC throws.
            txThreadLocal.get().clear();
        }
        try {
            Iterator<Entry<Object, Jedis>> itJedis = jedisThreadLocal.get().entrySet().iterator();
            while (itJedis.hasNext()) {
                itJedis.next().getValue().close();
            }
        } finally {
            jedisThreadLocal.get().clear();
        }
    }

    /**
     * 事务的撤销
     */
    @Override
    public void rollback() {
        try {
            Iterator<Entry<Object, Transaction>> it = txThreadLocal.get().entrySet().iterator();
            while (it.hasNext()) {
                // DISCARD drops the commands queued on each node.
                it.next().getValue().discard();
            }
        } finally {
            txThreadLocal.get().clear();
        }
        try {
            Iterator<Entry<Object, Jedis>> itJedis = jedisThreadLocal.get().entrySet().iterator();
            while (itJedis.hasNext()) {
                itJedis.next().getValue().close();
            }
        } finally {
            jedisThreadLocal.get().clear();
        }
    }

    /**
     * Returns this thread's transaction for the key, or null when no cluster node reports the key.
     */
    private Transaction getTxByKey(Object key) {
        Map<Object, Transaction> txMap = txThreadLocal.get();
        if (txMap == null) {
            txMap = new HashMap<Object, Transaction>();
        }
        // Nodes are tried in the order of the cluster's node map, and an empty map yields null;
        // each map key is split as host:port, so "host:7001" gives host "host" and port 7001.
        for (Entry<String, JedisPool> entry : redisCache.getClusterNodes().entrySet()) {
            String[] hostAndPort = entry.getKey().split(":");
            String host = hostAndPort[0];
            Integer port = Integer.parseInt(hostAndPort[1]);
            Map<Object, Jedis> jedisMap = jedisThreadLocal.get();
            if (jedisMap == null) {
                jedisMap = new HashMap<Object, Jedis>();
            }
            Jedis jedis;
            // This check returns on the first pass of the loop for a cached key; a byte[] key
            // matches only when the same array instance is passed again, since arrays compare by
            // identity.
            if (txMap.containsKey(key)) {
                // This thread's MULTI for the key is already open on its connection.
                return txMap.get(key);
            }
            else {
                // Each probed node gets a new direct connection rather than one taken from its
                // pool.
                jedis = new Jedis(host, port);
            }
            try {
                Boolean exist = false;
                if (key instanceof String) {
                    exist = jedis.exists((String) key);
                }
                else if (key instanceof byte[]) {
                    exist = jedis.exists((byte[]) key);
                }
                else {
                    IpuUtility.error("key只支持String和byte[]");
                }
                // The existence flag stays false for other key types, so nodes that do not hold
                // the key close their probe connection and the loop moves on.
                if (!exist) {
                    jedis.close();
                    continue;
                }
                // MULTI is opened only after EXISTS, because every later command on this
                // connection is queued.
                Transaction tx = jedis.multi();
                txMap.put(key, tx);
                txThreadLocal.set(txMap);
                // Stores the connection under the same key as its transaction, so commit, rollback
                // and close find it.
                jedisMap.putIfAbsent(key, jedis);
                return tx;
            } catch (Exception e) {
                // A node that fails is skipped after its connection is closed, and the probe goes
                // on to the next node.
                jedis.close();
            }
        }
        return null;
    }
}
