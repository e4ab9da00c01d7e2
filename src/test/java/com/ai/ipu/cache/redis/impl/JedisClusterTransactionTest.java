/*
 * Exercises the cache classes against a live Redis Cluster. Most tests go through a
 * JedisClusterTransaction built for a cache name that is not transactional, with a
 * JedisClusterCache alongside for reads that bypass any transaction. One JedisCluster is opened
 * for the whole class and closed after all tests, and every test builds its keys with key() so
 * that runs never meet leftover data. The transaction tests switch to the txcache name and compare
 * what the transactional cache shows with what the plain cache and the raw cluster hold.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

/**
 * Runs against the local Redis Cluster that scripts/start-redis.sh starts on 127.0.0.1:7000-7002.
 */
public class JedisClusterTransactionTest {

    /**
     * Shared by every test and by each cache built on it; only disconnect closes it.
     */
    private static JedisCluster cluster;

    /** A cache name that the shipped settings do not mark, so every call lands in JedisClusterCache. */
    private static JedisClusterTransaction cache;

    @BeforeClass
    public static void connect() {
        // One seed node is enough, because the client learns the other cluster nodes from it.
        cluster = new JedisCluster(new HostAndPort("127.0.0.1", 7000));
        cache = new JedisClusterTransaction(cluster, "plain");
    }

    @AfterClass
    public static void disconnect() {
        cluster.close();
    }

    private static String key(String name) {
        // Appends a random UUID so that each run and each test writes fresh keys.
        return name + ":" + UUID.randomUUID();
    }

    @Test
    public void values() throws Exception {
        String key = key("value");
        // A serializable list goes in through the String-key path and comes back decoded as an
        // equal list.
        assertTrue(cache.put(key, new ArrayList<Integer>(Arrays.asList(1, 2))));
        assertEquals(Arrays.asList(1, 2), cache.get(key));
        assertTrue(cache.keyExists(key));
        assertTrue(cache.remove(key));
        assertFalse(cache.keyExists(key));
        // After remove, get finds no bytes and decodes that to null.
        assertNull(cache.get(key));

        byte[] bytesKey = key("bytes").getBytes();
        // Raw keys take raw values, and get returns them without decoding.
        assertTrue(cache.put(bytesKey, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) cache.get(bytesKey));
        assertTrue(cache.keyExists(bytesKey));

        String timed = key("timed");
        assertTrue(cache.put(timed, "v", 100));
        assertEquals("v", cache.get(timed));
        // The TTL is read straight from the cluster to confirm that the timed put set an expiry.
        assertTrue(cluster.ttl(timed) > 0);
    }

    @Test
    public void counters() {
        String key = key("counter");
        // A fresh key counts from 0, so incr gives 1 and incrBy 5 then gives 6.
        assertEquals(Long.valueOf(1), cache.incr(key));
        assertEquals(Long.valueOf(6), cache.incrBy(key, 5));
    }

    @Test
    public void expiry() {
        String key = key("expire");
        cache.incr(key);
        // EXPIRE on an existing key replies 1.
        assertEquals(Long.valueOf(1), cache.expire(key, 100));
        assertTrue(cluster.ttl(key) > 0);

        String at = key("expireAt");
        cache.incr(at);
        // The deadline is 100 seconds ahead in Unix seconds; requiring more than 50 remaining
        // leaves room for a slow run.
        assertEquals(Long.valueOf(1), cache.expireAt(at, System.currentTimeMillis() / 1000 + 100));
        assertTrue(cluster.ttl(at) > 50);
    }

    @Test
    public void hashes() {
        String key = key("hash");
        // Fields whose server order and hash order both differ from their sorted order.
        assertTrue(cache.putMap(key, Collections.singletonMap("9", "nine")));
        assertTrue(cache.putMapElement(key, "2", "two"));
        assertTrue(cache.putMapElement(key, "10", "10"));
        // HSET replies 0 on an overwrite.
        assertFalse(cache.putMapElement(key, "10", "ten"));
        assertEquals(3, cache.getMapLens(key));
        // Sorted string order puts "10" before "2" and "9".
        assertEquals(Arrays.asList("10", "2", "9"), new ArrayList<String>(cache.getMapKeys(key)));
        List<String> vals = cache.getMapVals(key);
        // HVALS follows the server's order, so the values are sorted before the comparison.
        Collections.sort(vals);
        assertEquals(Arrays.asList("nine", "ten", "two"), vals);
        // Values come back in the order the fields were requested, not the order they were stored.
        assertEquals(Arrays.asList("two", "nine"), cache.takeMapVals(key, "2", "9"));
        // An absent key gives an empty list rather than one null per field.
        assertTrue(cache.takeMapVals(key("absent"), "2").isEmpty());
        assertEquals("ten", cache.getElementValue(key, "10"));
        // One field is removed, so HDEL replies 1 and the call returns true.
        assertTrue(cache.delMapElement(key, "10"));
        assertFalse(cache.mapElementExist(key, "10"));
        assertTrue(cache.mapElementExist(key, "2"));
        assertNull(cache.getElementValue(key, "10"));
    }

    @Test
    public void publishAndSubscribe() throws Exception {
        final String channel = key("channel");
        // onSubscribe releases this latch once the server confirms the subscription, so the
        // publish below cannot go out before anyone listens.
        final CountDownLatch subscribed = new CountDownLatch(1);
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final AbstractPubSubListener listener = new AbstractPubSubListener() {
            @Override
            public void onSubscribe(String channel, int subscribedChannels) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String channel, String message) {
                received.add(message);
                // Unsubscribing after the first message ends the blocking subscribe call, which
                // lets the thread finish.
                unsubscribe();
            }
        };
        // subscribe blocks its thread, so it runs apart from the test thread that publishes.
        Thread subscriber = new Thread(() -> {
            try {
                cache.subscribe(listener, channel);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        subscriber.start();
        assertTrue(subscribed.await(10, TimeUnit.SECONDS));
        cache.publish(channel, "hello");
        // poll waits up to ten seconds and returns null on timeout, which fails the assertion.
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        subscriber.join(10000);
        // The thread must have left subscribe once the listener unsubscribed.
        assertFalse(subscriber.isAlive());
    }

    @Test
    public void clearIsRefused() {
        // The transactional cache and the plain cache must both refuse, with the same message.
        for (IRedisCache refusing : new IRedisCache[] {cache, new JedisClusterCache(cluster)}) {
            assertEquals("集群不支持clear", assertThrows(Exception.class, refusing::clear).getMessage());
        }
    }

    @Test
    public void transactions() throws Exception {
        JedisClusterCache plain = new JedisClusterCache(cluster);
        JedisClusterTransaction tx = new JedisClusterTransaction(cluster, "txcache");

        // No node holds the key yet, so the put goes straight to the cluster.
        String fresh = key("fresh");
        assertTrue(tx.put(fresh, "v"));
        assertEquals("v", plain.get(fresh));

        String committed = key("committed");
        plain.put(committed, "old");
        assertTrue(tx.put(committed, "new"));
        // A second call on the key joins the same MULTI; reads see the cluster until commit.
        assertTrue(tx.put(committed, "newer"));
        assertEquals("old", tx.get(committed));
        tx.commit();
        // After commit, the last queued value wins.
        assertEquals("newer", plain.get(committed));

        String rolledBack = key("rolledBack");
        plain.put(rolledBack, "old");
        assertTrue(tx.put(rolledBack, "new"));
        tx.rollback();
        // Rollback discards the queued put, so the cluster still holds the old value.
        assertEquals("old", plain.get(rolledBack));
    }

    @Test
    public void transactionsOnAbsentKeys() throws Exception {
        JedisClusterTransaction tx = new JedisClusterTransaction(cluster, "txcache");
        // Sums the connected clients over all nodes before the calls, to compare with the same sum
        // afterwards.
        long connections = connections();
        // No node holds these keys, so each call goes straight to the cluster.
        assertEquals(Long.valueOf(1), tx.incr(key("counter")));
        // EXPIREAT on an absent key replies 0.
        assertEquals(Long.valueOf(0), tx.expireAt(key("expireAt"), System.currentTimeMillis() / 1000 + 100));
        // No one subscribes to a fresh channel, so PUBLISH reaches 0 receivers.
        assertEquals(Long.valueOf(0), tx.publish(key("channel"), "m"));
        String hash = key("hash");
        assertFalse(tx.mapElementExist(hash, "f"));
        assertNull(tx.getElementValue(hash, "f"));
        assertEquals(0, tx.getMapLens(hash));
        assertTrue(tx.getMapKeys(hash).isEmpty());
        assertTrue(tx.getMapVals(hash).isEmpty());
        assertFalse(tx.delMapElement(hash, "f"));
        assertTrue(tx.putMapElement(hash, "f", "v"));
        String map = key("map");
        assertTrue(tx.putMap(map, Collections.singletonMap("f", "v")));
        assertEquals("v", cluster.hget(map, "f"));
        // The nodes asked for each key keep no connection open.
        assertTrue(connections() - connections < 5);
        tx.close();
    }

    private static long connections() {
        long sum = 0;
        // Each node's pool lends one connection to ask INFO clients, and try-with-resources
        // returns it to the pool.
        for (JedisPool pool : cluster.getClusterNodes().values()) {
            try (Jedis jedis = pool.getResource()) {
                // Takes the number after "connected_clients:" up to the next whitespace, so a line
                // connected_clients:7 adds 7; the connection that asks counts itself.
                sum += Long.parseLong(jedis.info("clients").split("connected_clients:")[1].split("\\s")[0]);
            }
        }
        return sum;
    }

    @Test
    public void publishRefusesEmptyChannelOrMessage() throws Exception {
        // Empty String or byte[] channels give -2 and empty messages give -3, without reaching
        // Redis.
        assertEquals(Long.valueOf(-2), cache.publish("", "m"));
        assertEquals(Long.valueOf(-3), cache.publish(key("channel"), ""));
        assertEquals(Long.valueOf(-2), cache.publish(new byte[0], "m".getBytes()));
        assertEquals(Long.valueOf(-3), cache.publish(key("channel").getBytes(), new byte[0]));
    }

    @Test
    public void keyErrors() throws Exception {
        // An Integer key matches neither branch, so put ends with the key-type error.
        RuntimeException e = assertThrows(RuntimeException.class, () -> cache.put(1, "v"));
        assertEquals("key只支持String和byte[]，保存数据到缓存操作失败", e.getMessage());
        // An empty String key reads as absent even when Redis holds a value under it.
        cache.put("", "v");
        try {
            assertNull(cache.get(""));
        }
        finally {
            // The finally block removes the empty-key entry so it is not left in the shared
            // cluster, even when the assertion fails.
            cache.remove("");
        }
    }
}
