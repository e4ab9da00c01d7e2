/*
 * Wraps a Redisson client together with a cacheName. Commit and rollback act on one held Redisson
 * transaction and then replace it with a new one, so the instance always holds a transaction that
 * is open. getLock hands out a lock straight from the client.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.redisson.api.RLock;
import org.redisson.api.RTransaction;
import org.redisson.api.RedissonClient;
import org.redisson.api.TransactionOptions;

public class RedissonCache implements IRedisCache {

    /**
     * Source of both the transactions and the locks.
     */
    RedissonClient cache;

    /**
     * A single transaction for the instance, shared by every thread that calls it, so a commit or
     * rollback on one thread ends it for all of them.
     */
    RTransaction transaction;

    private String cacheName;

    public RedissonCache(RedissonClient cache, String cacheName) {
        this.cache = cache;
        this.cacheName = cacheName;
        // A transaction is created here and again after each commit or rollback, which act on the
        // current one.
        transaction = cache.createTransaction(TransactionOptions.defaults());
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        return false;
    }

    @Override
    public Object get(Object key) throws Exception {
        return null;
    }

    @Override
    public boolean remove(Object key) throws Exception {
        return false;
    }

    @Override
    public void clear() throws Exception {

    }

    @Override
    public boolean keyExists(String cacheKey) {
        return false;
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public Long incr(String key) {
        return null;
    }

    @Override
    public Long incrBy(String key, long step) {
        return null;
    }

    @Override
    public Long expire(String key, int timeoutSeconds) {
        return null;
    }

    @Override
    public Long expireAt(String key, long unixTimeSeconds) {
        return null;
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        return false;
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        return false;
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        return false;
    }

    @Override
    public long getMapLens(String key) {
        return 0;
    }

    @Override
    public Set<String> getMapKeys(String key) {
        return null;
    }

    @Override
    public List<String> getMapVals(String key) {
        return null;
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        return null;
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        return false;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        return false;
    }

    @Override
    public Long publish(Object channel, Object message) throws Exception {
        return null;
    }

    @Override
    public void subscribe(AbstractPubSubListener abstractPubSubListener, String... channels) throws Exception {

    }

    @Override
    public String getElementValue(String key, String element) {
        return null;
    }

    @Override
    public void commit() {
        try {
            // The replacement in finally runs even when commit throws, so a failed commit leaves a
            // new transaction rather than the used one.
            transaction.commit();
        } finally {
            transaction = cache.createTransaction(TransactionOptions.defaults());
        }
    }

    @Override
    public void rollback() {
        try {
            // As with commit, a new transaction takes over whether or not the rollback succeeds.
            transaction.rollback();
        } finally {
            transaction = cache.createTransaction(TransactionOptions.defaults());
        }
    }

    /**
     * Returns the client's lock for the key name; it is separate from the transaction, so the
     * caller locks and unlocks it.
     */
    public RLock getLock(String key) throws Exception {
        return this.cache.getLock(key);
    }

}
