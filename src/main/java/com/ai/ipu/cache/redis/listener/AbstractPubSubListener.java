package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * The listener a caller subclasses and hands to subscribe; JedisCluster.subscribe takes it as a
 * JedisPubSub.
 */
public abstract class AbstractPubSubListener extends JedisPubSub {
}
