/*
 * Caches KMS key answers as strings in Redis and keeps one client per Redis host and port, shared
 * by every refresh token that resolves to it. Each call looks up the token's host through
 * AgentConfiguration. A token registered with its own Redis host reads and writes only there,
 * while a null or unregistered token uses the settings' host.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.RedisClient;

/**
 * <P>KMSRedisUtil::: The Redis cache of the keys fetched from the KMS, on the Redis host of each module.
 */
public class KMSRedisUtil
{
	final static Logger LOGGER = Logger.getLogger(KMSRedisUtil.class.getName());
	private static final Map<HostAndPort, RedisClient> REDIS_CLIENTS = new ConcurrentHashMap<>();

	/**
	 * Opens the connection to the Redis host of the agent's settings.
	 */
	public static void init() throws EARException
	{
		// A null token always resolves to the settings' host, so this opens that client ahead of
		// the first key lookup.
		getRedisClient(null);
	}

	public static String getKey(String keyName, String refreshToken) throws EARException
	{
		return getRedisClient(refreshToken).get(keyName);
	}

	public static void setKey(String keyName, String key, String refreshToken) throws EARException
	{
		getRedisClient(refreshToken).set(keyName, key);
	}

	private static RedisClient getRedisClient(String refreshToken) throws EARException
	{
		return REDIS_CLIENTS.computeIfAbsent(AgentConfiguration.getRedisHost(refreshToken), redisHost ->
		{
			LOGGER.log(Level.INFO, ":::KMSRedisUtil:::Opening Redis connection:::"+redisHost);
			return RedisClient.create(redisHost);
		});
	}
}
