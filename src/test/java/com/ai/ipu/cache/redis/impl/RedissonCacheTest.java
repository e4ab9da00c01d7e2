/*
 * Checks RedissonCache against a standalone Redis through a Redisson client that is opened once
 * for the class and shut down after it. The tests write through the cache's transaction field and
 * read through the bare client, so a value appears only after a commit. A lock taken from the
 * cache must also block a second thread.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/**
 * Runs against the standalone Redis that scripts/start-redis.sh starts on 127.0.0.1:7003.
 */
public class RedissonCacheTest {

    private static RedissonClient client;

    @BeforeClass
    public static void connect() {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:7003");
        client = Redisson.create(config);
    }

    @AfterClass
    public static void disconnect() {
        client.shutdown();
    }

    @Test
    public void commitAppliesAndRollbackDrops() {
        String committed = "committed:" + UUID.randomUUID();
        RedissonCache cache = new RedissonCache(client, "redisson");
        cache.transaction.getBucket(committed).set("v");
        // Before commit, the bare client cannot see the write.
        assertNull(client.getBucket(committed).get());
        cache.commit();
        assertEquals("v", client.getBucket(committed).get());
        // Each commit or rollback starts the next transaction.
        cache.transaction.getBucket(committed).set("w");
        cache.commit();
        assertEquals("w", client.getBucket(committed).get());

        String rolledBack = "rolledBack:" + UUID.randomUUID();
        RedissonCache other = new RedissonCache(client, "redisson");
        other.transaction.getBucket(rolledBack).set("v");
        other.rollback();
        // Nothing from the dropped write reaches Redis, and the same cache then commits a new
        // write.
        assertNull(client.getBucket(rolledBack).get());
        other.transaction.getBucket(rolledBack).set("w");
        other.commit();
        assertEquals("w", client.getBucket(rolledBack).get());
    }

    @Test
    public void lockIsHeldAgainstOtherThreads() throws Exception {
        final RLock lock = new RedissonCache(client, "redisson").getLock("lock:" + UUID.randomUUID());
        lock.lock();
        try {
            // tryLock runs on another thread. A Redisson lock belongs to the thread that took it,
            // so tryLock must return false while this thread holds the lock.
            FutureTask<Boolean> other = new FutureTask<Boolean>(lock::tryLock);
            new Thread(other).start();
            assertFalse(other.get(10, TimeUnit.SECONDS));
        }
        finally {
            // Unlocking in finally means the lock never outlives a failed assertion.
            lock.unlock();
        }
    }
}
