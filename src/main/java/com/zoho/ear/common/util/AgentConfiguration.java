/*
 * Holds the settings read from kms.properties and routes each refresh token's KMS and Redis
 * requests. Settings load lazily on the first getProperty, and again whenever fetchKMSProperties
 * is called, which is how a changed system property takes effect. Each token maps to a local-KMS
 * flag, a remote KMS URL and a Redis host. A token with no entry falls back to the settings'
 * kms.url and redis.host/redis.port.
 */
package com.zoho.ear.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.HostAndPort;

/**
 * <P>AgentConfiguration::: The agent's settings (kms.properties, each overridable by a system property of the same name)
 * and the KMS URL and Redis host of each module, known by its refresh token.
 */
public class AgentConfiguration
{
	final static Logger LOGGER = Logger.getLogger(AgentConfiguration.class.getName());
	private static Properties kmsProperties = null;
	private static String kmsModuleRefreshToken = null;
	private static final Map<String, Boolean> LOCAL_KMS_FLAGS = new ConcurrentHashMap<>();
	private static final Map<String, String> REMOTE_KMS_URLS = new ConcurrentHashMap<>();
	private static final Map<String, HostAndPort> REDIS_HOSTS = new ConcurrentHashMap<>();

	public static synchronized void fetchKMSProperties() throws EARException
	{
		Properties properties = new Properties();
		try(InputStream in = AgentConfiguration.class.getResourceAsStream("/kms.properties"))
		{
			properties.load(in);
		}
		catch(IOException e)
		{
			LOGGER.log(Level.SEVERE, ":::AgentConfiguration:::kms.properties could not be read:::"+e.getMessage());
			throw new EARException("kms.properties could not be read: " + e.getMessage());
		}
		// Only names present in kms.properties are overridden; a system property whose name the
		// file lacks is not picked up.
		for(String name : properties.stringPropertyNames())
		{
			properties.setProperty(name, System.getProperty(name, properties.getProperty(name)));
		}
		// The new Properties is published only after every override is applied.
		kmsProperties = properties;
		LOGGER.log(Level.INFO, ":::AgentConfiguration:::KMS Properties loaded:::KMS URL:::"+properties.getProperty("kms.url"));
	}

	public static String getProperty(String name) throws EARException
	{
		// Once loaded the settings stay cached, so a later System.setProperty is seen only after
		// fetchKMSProperties runs again.
		if(kmsProperties == null)
		{
			fetchKMSProperties();
		}
		return kmsProperties.getProperty(name);
	}

	public static boolean isStandAloneMode() throws EARException
	{
		return Boolean.parseBoolean(getProperty("standalone"));
	}

	/**
	 * Registers the module of the given refresh token with the KMS of the settings, unless a remote KMS was already set for it.
	 */
	public static void kmsinit(String refreshToken)
	{
		// putIfAbsent keeps a false flag that setLocalKMSFlag set earlier, so an already
		// registered remote URL stays in force.
		LOCAL_KMS_FLAGS.putIfAbsent(refreshToken, true);
	}

	public static void setRemoteKMSModuleURL(String remoteURL, String refreshToken)
	{
		REMOTE_KMS_URLS.put(refreshToken, remoteURL);
	}

	public static void setLocalKMSFlag(boolean isLocalKMS, String refreshToken)
	{
		LOCAL_KMS_FLAGS.put(refreshToken, isLocalKMS);
	}

	/**
	 * @return the URL of the KMS that the key requests of the given refresh token's module go to
	 */
	public static String getKMSURL(String refreshToken) throws EARException
	{
		// The null check comes first because ConcurrentHashMap rejects null keys. A token without
		// a false flag also gets kms.url. For example, after setLocalKMSFlag(false, t) and
		// setRemoteKMSModuleURL(u, t), t's requests go to u.
		if(refreshToken == null || LOCAL_KMS_FLAGS.getOrDefault(refreshToken, true))
		{
			return getProperty("kms.url");
		}
		return REMOTE_KMS_URLS.get(refreshToken);
	}

	public static void setRemoteRedisHost(String redisHost, int redisPort, String refreshToken)
	{
		REDIS_HOSTS.put(refreshToken, new HostAndPort(redisHost, redisPort));
	}

	/**
	 * @return the Redis host that caches the keys of the given refresh token's module
	 */
	public static HostAndPort getRedisHost(String refreshToken) throws EARException
	{
		// A null token skips the map lookup, which would throw on a null key, and gets the
		// settings' host like an unregistered token.
		HostAndPort redisHost = refreshToken == null ? null : REDIS_HOSTS.get(refreshToken);
		if(redisHost == null)
		{
			return new HostAndPort(getProperty("redis.host"), Integer.parseInt(getProperty("redis.port")));
		}
		return redisHost;
	}

	public static void setKMSModuleRefreshToken(String refreshToken)
	{
		kmsModuleRefreshToken = refreshToken;
	}
}
