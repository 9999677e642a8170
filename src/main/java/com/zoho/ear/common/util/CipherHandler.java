/*
 * Turns a key source into an initialised AES cipher positioned at a byte offset. The public
 * overloads only choose the key name (file/<id>, org/<id>, org/<org>/file/<id> or
 * scope/<scope>/file/<id>) and pass offset 0 when none is given. generateKMSCipher resolves that
 * name to key JSON through Redis or the KMS. The private generateCipher then turns key, IV and
 * offset into the cipher. requestKMS is also the one HTTP path that other classes use for KMS
 * actions.
 */
package com.zoho.ear.common.util;

import com.zoho.ear.agent.util.KMSRedisUtil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * <P>CipherHandler::: Builds the ciphers of the agent's streams, with a 256-bit AES key and a 16-byte IV
 * taken from the KMS (cached in Redis), derived locally in standalone mode, or given by the caller.
 * Mode Cipher.ENCRYPT_MODE encrypts, creating the key in the KMS where it has none yet; mode 0 decrypts
 * with the key looked up in Redis first; any other mode decrypts with the key asked of the KMS alone.
 * An offset sets the cipher at that byte of the plain text.
 */
public class CipherHandler
{
	final static Logger LOGGER = Logger.getLogger(CipherHandler.class.getName());

	public static Cipher generateCipher(byte[] keyBytes, byte[] ivBytes, int mode, String transformation) throws EARException
	{
		return generateCipher(keyBytes, ivBytes, mode, 0L, transformation);
	}

	public static Cipher generateCipher(String fileId, int mode, String transformation) throws EARException
	{
		return generateCipher(fileId, mode, 0L, transformation);
	}

	/**
	 * Standalone mode: the key and IV of the file are derived from the settings' master key, with no KMS.
	 */
	public static Cipher generateCipher(String fileId, int mode, long offset, String transformation) throws EARException
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(new SecretKeySpec(AgentConfiguration.getProperty("standalone.master.key").getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
			// HMAC-SHA512 yields 64 bytes. Bytes 0-31 become the AES-256 key, bytes 32-47 the IV,
			// and the rest are unused. The same master key and fileId always give the same pair,
			// so decryption needs no stored key.
			byte[] derivedBytes = mac.doFinal(fileId.getBytes(StandardCharsets.UTF_8));
			return generateCipher(Arrays.copyOf(derivedBytes, 32), Arrays.copyOfRange(derivedBytes, 32, 48), mode, offset, transformation);
		}
		catch(GeneralSecurityException | IllegalArgumentException e)
		{
			LOGGER.log(Level.SEVERE, "KMSAgent:::CipherHandler:::File Key could not be derived:::Check standalone.master.key:::"+fileId+":::"+e.getMessage());
			throw new EARException("File Key could not be derived: " + e.getMessage());
		}
	}

	public static Cipher generateCipher(String fileId, int mode, String refreshToken, String transformation) throws EARException
	{
		return generateCipher(fileId, mode, refreshToken, 0L, transformation);
	}

	/**
	 * File keys are named file/<fileId> in the KMS, and in Redis after the KMS URL prefix.
	 */
	public static Cipher generateCipher(String fileId, int mode, String refreshToken, long offset, String transformation) throws EARException
	{
		return generateKMSCipher("file/" + fileId, mode, refreshToken, null, offset, transformation);
	}

	public static Cipher generateCipher(long orgId, int mode, String refreshToken, String transformation) throws EARException
	{
		return generateKMSCipher("org/" + orgId, mode, refreshToken, null, 0L, transformation);
	}

	public static Cipher generateCipher(long orgId, int mode, String refreshToken, long offset, String transformation) throws EARException
	{
		return generateKMSCipher("org/" + orgId, mode, refreshToken, null, offset, transformation);
	}

	/**
	 * The caller's ivBytes seed the counter and the KMS answer's iv is ignored.
	 */
	public static Cipher generateCipher(long orgId, int mode, String refreshToken, byte[] ivBytes, String transformation) throws EARException
	{
		return generateKMSCipher("org/" + orgId, mode, refreshToken, ivBytes, 0L, transformation);
	}

	public static Cipher generateCipher(long orgId, int mode, String refreshToken, byte[] ivBytes, long offset, String transformation) throws EARException
	{
		return generateKMSCipher("org/" + orgId, mode, refreshToken, ivBytes, offset, transformation);
	}

	public static Cipher generateCipher(String fileId, String orgId, int mode, String refreshToken, String transformation) throws EARException
	{
		return generateCipher(fileId, orgId, mode, refreshToken, 0L, transformation);
	}

	public static Cipher generateCipher(String fileId, String orgId, int mode, String refreshToken, long offset, String transformation) throws EARException
	{
		return generateKMSCipher("org/" + orgId + "/file/" + fileId, mode, refreshToken, null, offset, transformation);
	}

	public static Cipher generateCipher(String fileId, long scopeId, int mode, String refreshToken, String transformation) throws EARException
	{
		return generateCipher(fileId, scopeId, mode, refreshToken, 0L, transformation);
	}

	public static Cipher generateCipher(String fileId, long scopeId, int mode, String refreshToken, long offset, String transformation) throws EARException
	{
		return generateKMSCipher("scope/" + scopeId + "/file/" + fileId, mode, refreshToken, null, offset, transformation);
	}

	/**
	 * Takes the key named keyName (and its IV, unless ivBytes are given) from the KMS of the token's module, or from the Redis cache,
	 * where it is kept under the KMS's URL and its name.
	 */
	private static Cipher generateKMSCipher(String keyName, int mode, String refreshToken, byte[] ivBytes, long offset, String transformation) throws EARException
	{
		String key = null;
		String redisKeyName = AgentConfiguration.getKMSURL(refreshToken) + "/" + keyName;
		// Only mode 0 reads the cache; encryption and the other decrypt modes always ask the KMS.
		if(mode == 0)
		{
			key = KMSRedisUtil.getKey(redisKeyName, refreshToken);
		}
		if(key == null)
		{
			LOGGER.log(Level.INFO, ":::CipherHandler:::Fetching Key from KMS:::"+keyName);
			// The KMS is told to create a missing key only for ENCRYPT_MODE. A decryption sends
			// create=false, so an unknown name is refused and EARException is thrown. The whole
			// JSON answer is kept as the string to cache.
			key = requestKMS("key", refreshToken, "name", keyName, "create", String.valueOf(mode == Cipher.ENCRYPT_MODE)).toString();
			if(mode == 0)
			{
				// Only mode 0 fills the cache, so keys fetched for encryption or uncached
				// decryption never reach Redis.
				KMSRedisUtil.setKey(redisKeyName, key, refreshToken);
			}
		}
		// The answer must hold base64 fields key and iv, and iv is decoded only when no IV was
		// given.
		JSONObject keyJSON = new JSONObject(key);
		byte[] keyBytes = Base64.getDecoder().decode(keyJSON.getString("key"));
		return generateCipher(keyBytes, ivBytes != null ? ivBytes : Base64.getDecoder().decode(keyJSON.getString("iv")), mode, offset, transformation);
	}

	private static Cipher generateCipher(byte[] keyBytes, byte[] ivBytes, int mode, long offset, String transformation) throws EARException
	{
		// The IV is read as an unsigned 128-bit counter and advanced by whole 16-byte blocks. For
		// offset 37, 37 / 16 = 2, so the counter starts at IV + 2, and 37 % 16 = 5 zero bytes are
		// fed through below.
		byte[] counter = new BigInteger(1, ivBytes).add(BigInteger.valueOf(offset / 16)).toByteArray();
		// toByteArray may return 17 bytes (a sign byte) or fewer than 16. Copying its last 16 or
		// fewer bytes right-aligned into a zeroed array always gives exactly 16 and drops any
		// carry past 128 bits.
		byte[] counterBytes = new byte[16];
		int length = Math.min(16, counter.length);
		System.arraycopy(counter, counter.length - length, counterBytes, 16 - length, length);
		try
		{
			Cipher cipher = Cipher.getInstance(transformation);
			// Every mode other than ENCRYPT_MODE, mode 0 included, initialises a decrypting
			// cipher.
			cipher.init(mode == Cipher.ENCRYPT_MODE ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(counterBytes));
			// The output of these dummy bytes is discarded. With a counter transformation such as
			// AES/CTR/NoPadding, this moves the keystream to the exact byte inside the block.
			// Offset 0 makes it an empty update.
			cipher.update(new byte[(int) (offset % 16)]);
			return cipher;
		}
		catch(GeneralSecurityException e)
		{
			LOGGER.log(Level.SEVERE, ":::CipherHandler:::Cipher could not be initialised:::"+transformation+":::"+e.getMessage());
			throw new EARException("Cipher could not be initialised: " + e.getMessage());
		}
	}

	/**
	 * Sends a request to the KMS of the token's module: action, then the name and value of each parameter.
	 * @return the KMS's JSON answer
	 * @throws EARException if the KMS can't be reached or refuses the request
	 */
	public static JSONObject requestKMS(String action, String refreshToken, String... params) throws EARException
	{
		// Builds the KMS URL, '/' and the action, then ?name=value&name=value from params taken in
		// pairs, URL-encoding only the values. For example, action key with name file/f gives
		// .../key?name=file%2Ff.
		StringBuilder url = new StringBuilder(AgentConfiguration.getKMSURL(refreshToken)).append('/').append(action);
		for(int i = 0; i < params.length; i += 2)
		{
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		try
		{
			HttpURLConnection connection = (HttpURLConnection) URI.create(url.toString()).toURL().openConnection();
			connection.setRequestMethod("POST");
			// A null token sends the request with no Authorization header.
			if(refreshToken != null)
			{
				connection.setRequestProperty("Authorization", refreshToken);
			}
			int status = connection.getResponseCode();
			// A 200 answer is read from the input stream and any other status from the error
			// stream. Both bodies are parsed as JSON so the KMS's error field can be reported.
			try(InputStream body = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream())
			{
				JSONObject response = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
				if(status != HttpURLConnection.HTTP_OK)
				{
					LOGGER.log(Level.SEVERE, ":::CipherHandler:::KMS refused the request:::"+action+":::"+status+":::"+response.optString("error"));
					// The message is KMS:::<status>:::<error>, with an empty error part when the
					// body has no error field.
					throw new EARException("KMS:::" + status + ":::" + response.optString("error"));
				}
				return response;
			}
		}
		catch(IOException e)
		{
			// Connection and stream failures are logged with the action and rethrown as
			// EARException.
			LOGGER.log(Level.SEVERE, ":::CipherHandler:::KMS could not be reached:::"+action+":::"+e.getMessage());
			throw new EARException("KMS could not be reached: " + e.getMessage());
		}
	}
}
