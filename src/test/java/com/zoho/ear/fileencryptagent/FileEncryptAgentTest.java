/*
 * Runs the agent end to end against real processes: a KMS server launched from a Java source file
 * and redis-server instances, each on a free port. startServers points kms.url, redis.host and
 * redis.port at them through system properties before this class first uses the agent, so the
 * lazily loaded settings pick them up. The tests share servers, tokens and Redis, so each one uses
 * its own file ids and org numbers to keep its keys apart. Most tests encrypt PLAIN with one agent
 * call, decrypt with the matching call and compare bytes, often from plain offset 37, which falls
 * 5 bytes into the third 16-byte block.
 */
package com.zoho.ear.fileencryptagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.RedisClient;

/**
 * Calls FileEncryptAgent as a caller would, against KMS stand-ins (stubs/KMSServer.java) and redis-servers that it starts.
 */
public class FileEncryptAgentTest
{
	/**
	 * The default module's token. It has no KMS URL or Redis host of its own, so its requests use
	 * the settings' KMS and Redis.
	 */
	private static final String TOKEN = "refresh-token-of-the-tests";
	/**
	 * 45 ASCII characters repeated 40 times make 1800 bytes, so plainFrom(37) is the last 1763.
	 */
	private static final byte[] PLAIN = "The quick brown fox jumps over the lazy dog. ".repeat(40).getBytes(StandardCharsets.UTF_8);
	/**
	 * Keyed by port, so stopServers can destroy them all and a test can stop one KMS by its port.
	 */
	private static final Map<Integer, Process> SERVERS = new HashMap<>();
	private static String kmsURL;
	private static RedisClient redis;
	private static FileEncryptAgent agent;

	/**
	 * Lets encrypt and decrypt take agent calls as lambdas that throw checked exceptions.
	 */
	private interface Wrap<T>
	{
		T wrap(T stream) throws Exception;
	}

	@BeforeClass
	public static void startServers() throws Exception
	{
		// These properties must be set before anything loads kms.properties, because the loaded
		// settings are cached.
		kmsURL = "http://localhost:" + startKMS();
		int redisPort = startRedis();
		System.setProperty("kms.url", kmsURL);
		System.setProperty("redis.host", "localhost");
		System.setProperty("redis.port", String.valueOf(redisPort));
		// A direct client to the default Redis, used to check which key names the agent cached.
		redis = RedisClient.create("localhost", redisPort);
		FileEncryptAgent.setAuthToken(TOKEN);
		agent = FileEncryptAgent.getInstance();
	}

	@AfterClass
	public static void stopServers()
	{
		SERVERS.values().forEach(Process::destroy);
	}

	private static int startKMS() throws Exception
	{
		// Runs the KMS server source file with the current JVM, and start appends the port as its
		// only argument.
		return start(System.getProperty("java.home") + "/bin/java", "stubs/KMSServer.java");
	}

	private static int startRedis() throws Exception
	{
		// Persistence is off so no dump file is written, and start appends the port as the value
		// of --port.
		return start("redis-server", "--save", "", "--appendonly", "no", "--port");
	}

	/** Starts the command with a free port as its last argument, and waits until that port answers. */
	private static int start(String... command) throws Exception
	{
		int port;
		// Binding port 0 and closing the socket gives a port that was free a moment ago, which the
		// child process then binds.
		try(ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		String[] withPort = Arrays.copyOf(command, command.length + 1);
		withPort[command.length] = String.valueOf(port);
		SERVERS.put(port, new ProcessBuilder(withPort).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		// Polls up to 300 times at 100 ms intervals, about 30 seconds, until a TCP connect
		// succeeds.
		for(int i = 0; i < 300; i++)
		{
			try(Socket socket = new Socket("localhost", port))
			{
				return port;
			}
			catch(IOException e)
			{
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException(String.join(" ", withPort) + " did not start");
	}

	private static byte[] encrypt(Wrap<OutputStream> encryptor) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(OutputStream out = encryptor.wrap(bytes))
		{
			out.write(PLAIN);
		}
		return bytes.toByteArray();
	}

	private static byte[] decrypt(byte[] cipherText, int from, Wrap<InputStream> decryptor) throws Exception
	{
		// from drops that many leading ciphertext bytes, as a caller reading a range would.
		try(InputStream in = decryptor.wrap(new ByteArrayInputStream(cipherText, from, cipherText.length - from)))
		{
			return in.readAllBytes();
		}
	}

	/** A stream that hands out at most three bytes a read, as a network stream may. */
	private static InputStream inChunks(byte[] bytes)
	{
		return new FilterInputStream(new ByteArrayInputStream(bytes))
		{
			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException
			{
				// A read asking for the 8-byte prefix gets at most 3 bytes, so the code under test
				// must loop to read a header whole.
				return super.read(buffer, offset, Math.min(length, 3));
			}
		};
	}

	private static byte[] plainFrom(int offset)
	{
		return Arrays.copyOfRange(PLAIN, offset, PLAIN.length);
	}

	private static String errorCode(org.junit.function.ThrowingRunnable call)
	{
		// Returns the exception's message, which carries the agent's error code, e.g. E000.
		return assertThrows(EARException.class, call).getMessage();
	}

	@Test
	public void refreshTokensInitialiseTheOneAgent() throws Exception
	{
		String other = "refresh-token-of-another-module";
		// A second module's token is registered after the agent exists and still encrypts and
		// decrypts through the same instance. Both setters refuse null with E000.
		FileEncryptAgent.setAuthToken(other);
		FileEncryptAgent.setKMSModuleRefreshToken(TOKEN);
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream("file-1", out, false, other));
		assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream("file-1", in, false, other)));
		assertEquals("E000", errorCode(() -> FileEncryptAgent.setAuthToken(null)));
		assertEquals("E000", errorCode(() -> FileEncryptAgent.setKMSModuleRefreshToken(null)));
		assertSame(agent, FileEncryptAgent.getInstance());
	}

	@Test
	public void moduleURLTakesThatTokensKeyRequests() throws Exception
	{
		String module = "refresh-token-of-a-remote-module";
		// This token's key requests go to a second KMS, so file-2's key exists only there.
		FileEncryptAgent.setKMSModuleURL("http://localhost:" + startKMS(), module);
		FileEncryptAgent.setAuthToken(module);
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream("file-2", out, false, module));
		assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream("file-2", in, false, module)));
		// TOKEN's requests go to the settings' KMS, which never created file-2. Any cached file-2
		// key sits under the other KMS's URL, so decryption fails.
		assertThrows(EARException.class, () -> agent.getDecryptInputStream("file-2", new ByteArrayInputStream(cipherText), false, TOKEN));
	}

	@Test
	public void moduleRedisHostCachesThatTokensKeys() throws Exception
	{
		String module = "refresh-token-of-a-module-with-its-own-redis";
		int redisPort = startRedis();
		// The module has a Redis host but no KMS URL, so its key comes from the settings' KMS and
		// is cached under kmsURL/file/file-3 in its own Redis only.
		FileEncryptAgent.setKMSModuleRedisHost("localhost", redisPort, module);
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream("file-3", out, false, module));
		assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream("file-3", in, false, module)));
		try(RedisClient moduleRedis = RedisClient.create("localhost", redisPort))
		{
			// Finding the entry shows that the four-argument decrypt call takes the caching path,
			// the only one that writes to Redis.
			assertNotNull(moduleRedis.get(kmsURL + "/file/file-3"));
		}
		assertNull(redis.get(kmsURL + "/file/file-3"));
	}

	@Test
	public void fileKeyStreamsRoundTrip() throws Exception
	{
		for(boolean useGZIP : new boolean[] {false, true})
		{
			byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream("file-6", out, useGZIP, TOKEN));
			assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream("file-6", in, useGZIP, TOKEN)));
		}
		// Different file ids get different keys, so the same plain text yields different bytes.
		assertFalse(Arrays.equals(encrypt(out -> agent.getEncryptOutputStream("file-6", out, false, TOKEN)), encrypt(out -> agent.getEncryptOutputStream("file-6-other", out, false, TOKEN))));
		assertEquals("E000", errorCode(() -> agent.getEncryptOutputStream("file-6", new ByteArrayOutputStream(), false, null)));
		// A file id the KMS never created is refused on both the cached and the uncached path,
		// since decryption asks the KMS not to create keys.
		assertThrows(EARException.class, () -> agent.getDecryptInputStream("file-6-never-encrypted", new ByteArrayInputStream(PLAIN), false, TOKEN));
		assertThrows(EARException.class, () -> agent.getDecryptInputStream("file-6-never-encrypted", new ByteArrayInputStream(PLAIN), false, TOKEN, false));
	}

	@Test
	public void fileKeyDecryptsFromOffset() throws Exception
	{
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream("file-7", out, false, TOKEN));
		// File-key streams carry no prefix, so ciphertext byte 37 pairs with plain byte 37. The
		// caller drops 37 bytes and passes offset 37 to position the counter.
		assertArrayEquals(plainFrom(37), decrypt(cipherText, 37, in -> agent.getDecryptInputStream("file-7", in, false, 37L, TOKEN)));
	}

	@Test
	public void redisKeepsKeysOfCachedDecryptionOnly() throws Exception
	{
		String module = "refresh-token-of-a-cached-module";
		int kmsPort = startKMS();
		FileEncryptAgent.setKMSModuleURL("http://localhost:" + kmsPort, module);
		byte[] cached = encrypt(out -> agent.getEncryptOutputStream("file-8-cached", out, false, module));
		byte[] direct = encrypt(out -> agent.getEncryptOutputStream("file-8-direct", out, false, module));
		assertArrayEquals(PLAIN, decrypt(cached, 0, in -> agent.getDecryptInputStream("file-8-cached", in, false, module, true)));
		assertArrayEquals(PLAIN, decrypt(direct, 0, in -> agent.getDecryptInputStream("file-8-direct", in, false, module, false)));
		// Only the call with true wrote its key to Redis, under the module KMS's URL.
		assertNotNull(redis.get("http://localhost:" + kmsPort + "/file/file-8-cached"));
		assertNull(redis.get("http://localhost:" + kmsPort + "/file/file-8-direct"));
		SERVERS.get(kmsPort).destroy();
		// waitFor makes sure the KMS has exited before decryption is retried.
		SERVERS.get(kmsPort).waitFor();
		// With the KMS gone, the cached key still decrypts, while the uncached call must reach the
		// KMS and fails.
		assertArrayEquals(PLAIN, decrypt(cached, 0, in -> agent.getDecryptInputStream("file-8-cached", in, false, module, true)));
		assertThrows(EARException.class, () -> agent.getDecryptInputStream("file-8-cached", new ByteArrayInputStream(cached), false, module, false));
	}

	@Test
	public void standaloneModeDerivesFileKeysAndRefusesOtherCalls() throws Exception
	{
		System.setProperty("standalone", "true");
		System.setProperty("standalone.master.key", "master key of the tests");
		// The settings are cached, so they are reloaded after the properties are set, and the
		// finally block reloads them without standalone so later tests use the KMS again.
		AgentConfiguration.fetchKMSProperties();
		try
		{
			byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream("file-9", out, true, null));
			assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream("file-9", in, true, null)));
			byte[] uncompressed = encrypt(out -> agent.getEncryptOutputStream("file-9", out, false, null));
			assertArrayEquals(plainFrom(37), decrypt(uncompressed, 37, in -> agent.getDecryptInputStream("file-9", in, false, 37L, null)));
			assertFalse(Arrays.equals(uncompressed, encrypt(out -> agent.getEncryptOutputStream("file-9-other", out, false, null))));
			// Org keys are refused in standalone mode with E010_13.
			assertEquals("E010_13", errorCode(() -> agent.getEncryptOutputStream(9L, new ByteArrayOutputStream(), false, TOKEN)));
		}
		finally
		{
			System.clearProperty("standalone");
			AgentConfiguration.fetchKMSProperties();
		}
	}

	@Test
	public void orgKeyWritesUniqueIVAndReadsStreamsWithAndWithoutIt() throws Exception
	{
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream(10L, out, true, TOKEN));
		// Org-key streams start with the 8-byte IV_PREFIX followed by a 16-byte IV, so their
		// cipher text proper begins at byte 24.
		assertArrayEquals(AgentConstants.IV_PREFIX, Arrays.copyOf(cipherText, 8));
		assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream(10L, in, true, TOKEN)));
		// Chunked input checks that the prefix and IV are read whole across 3-byte reads.
		assertArrayEquals(PLAIN, agent.getDecryptInputStream(10L, inChunks(cipherText), true, TOKEN).readAllBytes());
		// A raw cipher on the org key's own IV makes a 5-byte stream with no prefix, shorter than
		// IV_PREFIX, and it must still decrypt.
		byte[] shortWithOrgIV = CipherHandler.generateCipher(10L, Cipher.ENCRYPT_MODE, TOKEN, "AES/CTR/NoPadding").doFinal("short".getBytes(StandardCharsets.UTF_8));
		assertEquals("short", new String(agent.getDecryptInputStream(10L, new ByteArrayInputStream(shortWithOrgIV), false, TOKEN).readAllBytes(), StandardCharsets.UTF_8));
		byte[] withOrgIV = encrypt(out -> new CipherOutputStream(out, CipherHandler.generateCipher(10L, Cipher.ENCRYPT_MODE, TOKEN, "AES/CTR/NoPadding")));
		assertArrayEquals(PLAIN, decrypt(withOrgIV, 0, in -> agent.getDecryptInputStream(10L, in, false, TOKEN)));
	}

	@Test
	public void orgKeyDecryptsWholeStreamFromOffset() throws Exception
	{
		for(boolean useGZIP : new boolean[] {false, true})
		{
			byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream(11L, out, useGZIP, TOKEN));
			// The whole stream, prefix included, is passed from byte 0 with offset 37, so the
			// agent itself must reach plain byte 37, with or without GZIP.
			assertArrayEquals(plainFrom(37), decrypt(cipherText, 0, in -> agent.getDecryptInputStream(11L, in, useGZIP, 37L, TOKEN)));
		}
		byte[] prefixed = encrypt(out -> agent.getEncryptOutputStream(11L, out, false, TOKEN));
		assertArrayEquals(plainFrom(37), agent.getDecryptInputStream(11L, inChunks(prefixed), false, 37L, TOKEN).readAllBytes());
		byte[] shortWithOrgIV = CipherHandler.generateCipher(11L, Cipher.ENCRYPT_MODE, TOKEN, "AES/CTR/NoPadding").doFinal("short".getBytes(StandardCharsets.UTF_8));
		// Offset 2 into the 5-byte "short" leaves "ort".
		assertEquals("ort", new String(agent.getDecryptInputStream(11L, new ByteArrayInputStream(shortWithOrgIV), false, 2L, TOKEN).readAllBytes(), StandardCharsets.UTF_8));
		byte[] withOrgIV = encrypt(out -> new CipherOutputStream(out, CipherHandler.generateCipher(11L, Cipher.ENCRYPT_MODE, TOKEN, "AES/CTR/NoPadding")));
		assertArrayEquals(plainFrom(37), decrypt(withOrgIV, 0, in -> agent.getDecryptInputStream(11L, in, false, 37L, TOKEN)));
	}

	@Test
	public void ivBytesAreReadFromPrefixedStreamsOnly() throws Exception
	{
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream(12L, out, false, TOKEN));
		// getIVBytes returns bytes 8 to 23, the IV after the prefix, even from chunked input, and
		// E012_1 for a stream without the prefix.
		assertArrayEquals(Arrays.copyOfRange(cipherText, 8, 24), agent.getIVBytes(new ByteArrayInputStream(cipherText)));
		assertArrayEquals(Arrays.copyOfRange(cipherText, 8, 24), agent.getIVBytes(inChunks(cipherText)));
		assertEquals("E012_1", errorCode(() -> agent.getIVBytes(new ByteArrayInputStream(PLAIN))));
	}

	@Test
	public void knownIVDecryptsRangeOfUncompressedStreams() throws Exception
	{
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream(13L, out, false, TOKEN));
		byte[] ivBytes = Arrays.copyOfRange(cipherText, 8, 24);
		// With the IV known, the caller drops the 24 bytes of prefix and IV plus 37 more, and
		// passes offset 37.
		assertArrayEquals(plainFrom(37), decrypt(cipherText, 24 + 37, in -> agent.getDecryptInputStream(13L, in, ivBytes, false, false, 37L, TOKEN)));
		// Known-IV decryption is refused with E012_2 when GZIP, or the flag after it, is set.
		assertEquals("E012_2", errorCode(() -> agent.getDecryptInputStream(13L, new ByteArrayInputStream(cipherText), ivBytes, true, false, 0L, TOKEN)));
		assertEquals("E012_2", errorCode(() -> agent.getDecryptInputStream(13L, new ByteArrayInputStream(cipherText), ivBytes, false, true, 0L, TOKEN)));
	}

	@Test
	public void fileKeyWithinOrgDecryptsWholeOrFromOffset() throws Exception
	{
		// Org-qualified file keys must decrypt both whole and from an offset, the same as plain
		// file keys.
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream("file-14", "org-14", out, false, TOKEN));
		assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream("file-14", "org-14", in, false, TOKEN)));
		assertArrayEquals(plainFrom(37), decrypt(cipherText, 37, in -> agent.getDecryptInputStream("file-14", "org-14", in, false, 37L, TOKEN)));
	}

	@Test
	public void fileKeyWithinScopeDecryptsWholeOrFromOffset() throws Exception
	{
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream("file-15", 15L, out, false, TOKEN));
		assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream("file-15", 15L, in, false, TOKEN)));
		assertArrayEquals(plainFrom(37), decrypt(cipherText, 37, in -> agent.getDecryptInputStream("file-15", 15L, in, false, 37L, TOKEN)));
	}

	@Test
	public void callerKeyRoundTripsAndRefusesWrongSizeOrMissingIV() throws Exception
	{
		byte[] keyBytes = new byte[32];
		Arrays.fill(keyBytes, (byte) 7);
		String key = Base64.getEncoder().encodeToString(keyBytes);
		// A 32-byte caller key of all 7s, base64-encoded; caller-key calls take no refresh token.
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream(key, out, true));
		assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream(key, in, true)));
		assertArrayEquals(PLAIN, agent.getDecryptInputStream(key, inChunks(cipherText), true).readAllBytes());
		byte[] uncompressed = encrypt(out -> agent.getEncryptOutputStream(key, out, false));
		// The uncompressed caller-key stream is passed whole from byte 0 with offset 37, so the
		// agent reaches the offset itself.
		assertArrayEquals(plainFrom(37), decrypt(uncompressed, 0, in -> agent.getDecryptInputStream(key, in, false, 37L)));
		String shortKey = Base64.getEncoder().encodeToString(new byte[16]);
		// A 16-byte key is refused with E011_1, and plain text without the stream's IV header is
		// refused on decryption with E011_2.
		assertEquals("E011_1", errorCode(() -> agent.getEncryptOutputStream(shortKey, new ByteArrayOutputStream(), false)));
		assertEquals("E011_2", errorCode(() -> agent.getDecryptInputStream(key, new ByteArrayInputStream(PLAIN), false)));
	}

	@Test
	public void migratedFileKeyDecryptsUnderTheNewOrg() throws Exception
	{
		byte[] cipherText = encrypt(out -> agent.getEncryptOutputStream("file-17", "org-old", out, false, TOKEN));
		// After migration the key decrypts only under org-new: the old org's name fails, and a
		// file never encrypted cannot be migrated.
		agent.migrateModuleKey("file-17", "org-old", "org-new", TOKEN);
		assertArrayEquals(PLAIN, decrypt(cipherText, 0, in -> agent.getDecryptInputStream("file-17", "org-new", in, false, TOKEN)));
		assertThrows(EARException.class, () -> agent.getDecryptInputStream("file-17", "org-old", new ByteArrayInputStream(cipherText), false, TOKEN));
		assertThrows(EARException.class, () -> agent.migrateModuleKey("file-17-never-encrypted", "org-old", "org-new", TOKEN));
	}
}
