/*
 * Builds encrypting OutputStreams and decrypting InputStreams for file content, always with AES in
 * CTR mode without padding, and optionally with GZIP compression layered on top. Each public
 * method first checks AgentConfiguration.isStandAloneMode: in standalone mode only the
 * fileId-based overloads work, and every other overload throws EARException "E010_13". In
 * non-standalone mode a non-null refresh token is required, and it is passed to CipherHandler,
 * which builds the Cipher from a fileId, orgId, scopeId or raw key. Some overloads put an IV
 * prefix and a random 16-byte IV in front of the ciphertext, and the matching readers look for
 * that header. Static setters store the refresh token and configure the remote module before any
 * stream is requested.
 */
package com.zoho.ear.fileencryptagent;

import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.agent.util.MigrationHandler;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONException;

/**
 * <P>FileEncryptionAgent::: Provides encrypting and decrypting file streams.
 */
public class FileEncryptAgent 
{
	final static Logger LOGGER = Logger.getLogger(FileEncryptAgent.class.getName());
	/**
	 * Lazily created singleton. It is filled by createInstance, and getInstance hands it out.
	 */
	private static FileEncryptAgent instance = null;
	/**
	 * Last refresh token accepted by setAuthToken, shared by every caller of the class. Within
	 * this class it is only read to log the tail of the old token when a new one replaces it; the
	 * stream methods use the token passed to them instead.
	 */
	private static String earOAuthRefreshToken = null;
	
	private FileEncryptAgent()
	{
		
	}
	
	
	
	/**
	 * Initialises the module with a refresh token. A later call with another token replaces the
	 * stored one and runs the whole initialisation again, rather than being ignored.
	 */
	public static void setAuthToken(String oAuthToken) throws EARException
	{
		if(oAuthToken != null)
		{
			if(earOAuthRefreshToken != null)
			{
				// Only the last five characters of each token are logged, so the log can tell old
				// and new tokens apart without recording them whole.
				LOGGER.log(Level.SEVERE, ":::FileEncryptAgent Already Initiated::ReSetting Auth Token:::Old Token:::"+earOAuthRefreshToken.substring(earOAuthRefreshToken.length() - 5)+"::::New Token:::"+oAuthToken.substring(oAuthToken.length() - 5));	
			}
			else
			{				
				LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting FileEncryptAgent Refresh Token for the first time::::"+oAuthToken.substring(oAuthToken.length() - 5));
			}
			
			// The token is stored before initialisation runs. If one of the calls below throws,
			// the new token stays recorded even though initialisation did not finish.
			earOAuthRefreshToken = oAuthToken;
			LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Going to initialise KMS Agent for the first time::::");
			// These run in a fixed order: properties are fetched, then the module is initialised
			// with the token, then KMSRedisUtil is initialised. Each call may depend on the state
			// the one before it set up.
			AgentConfiguration.fetchKMSProperties();
			AgentConfiguration.kmsinit(oAuthToken);
			KMSRedisUtil.init();
		}
		else
		{
			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::Please provide valid RefreshToken:::");
			// A null token is rejected before any state changes, so a null never replaces an
			// earlier valid token.
			throw new EARException("E000");
		}
	}
	
	/**
	 * Points the module at a remote server. setLocalKMSFlag(false, ...) runs right after the URL
	 * is set, so setting a URL always switches the module away from local mode.
	 */
	public static void setKMSModuleURL(String remoteURL,String refreshToken) throws EARException
	{
		LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE REMOTE SERVER URL:::"+remoteURL);
		AgentConfiguration.setRemoteKMSModuleURL(remoteURL,refreshToken);
		AgentConfiguration.setLocalKMSFlag(false, refreshToken);
	}
	
	/**
	 * Only forwards the Redis host and port, along with the token, to AgentConfiguration. Nothing
	 * is initialised here, and a JSONException from that call reaches the caller unchanged.
	 */
	public static void setKMSModuleRedisHost(String redisHost, int redisPort, String refreshToken) throws org.json.JSONException, EARException 
	{
	    LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE Redis Host:::");
	    AgentConfiguration.setRemoteRedisHost(redisHost, redisPort, refreshToken);
	}	
	
	public static void setKMSModuleRefreshToken(String refreshToken) throws EARException 
	{
	    LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Setting KMS MODULE Refresh Token:::");
	    // setAuthToken runs first, so a null token throws "E000" before AgentConfiguration records
	    // it, and a valid one starts the whole initialisation sequence before it is stored.
	    setAuthToken(refreshToken);
	    AgentConfiguration.setKMSModuleRefreshToken(refreshToken);
	}
	
	/**
	 * Synchronized so that the null check and the construction happen under one lock. Two threads
	 * that both saw a null instance in getInstance still end up with the same object.
	 */
	private static synchronized FileEncryptAgent createInstance() 
	{
		if(instance == null) 
		{
			instance = new FileEncryptAgent();
		}
		return instance;
	}
	
	/**	
	 *@return FileEncryptAgent :::Singleton Instance
	 */
	public static FileEncryptAgent getInstance() throws EARException
	{
		// The fast path reads the field without a lock. Only when it is null does the call go
		// through the synchronized createInstance, which checks again before constructing.
		if(instance!=null)
		{			
			return instance;
		}
		else
		{
			LOGGER.log(Level.INFO, ":::FileEncryptAgent:::Creating Single instance:::");
			instance = createInstance();
			return instance;
		}
	
	}	
	
	
	/**
	 * Returns a Cipher Outputstream, with which a sequence of bytes can be encrypted with provided OutputStream.
	 * This function encrypts the bytes written to the given output stream.
	 * @param fileId The file ID of the file
	<br><br><br><br><br><br><br>
	 * @param out The OutputStream to which the encrypted output has to be written
	<br><br><br><br><br><br><br>
	 * @param useGZIP To specify, whether this encryption has to be done along with compression
	<br><br><br><br><br><br>
	 * @return CipherOutputStream, which will encrypt the bytes of the give OutputStream
	<br><br><br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null or Remote Server access fails
	 */	
	public OutputStream getEncryptOutputStream(String fileId, OutputStream out, boolean useGZIP, String refreshToken) throws java.io.IOException, EARException
    {
		// Only this fileId overload and the fileId decrypt overloads without a key source also
		// have a standalone branch. In that branch the refresh token is not checked and is not
		// used.
		if(!(AgentConfiguration.isStandAloneMode()))
		{
			if(refreshToken == null)
			{
				LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
				throw new EARException("E000");
			}			
			Cipher cipher = null;
			
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::EncryptOutputStream request has been received::::"+fileId);
			// Cipher.ENCRYPT_MODE is passed explicitly. CTR without padding is a stream mode, so
			// the ciphertext is exactly as long as the bytes written, and byte n of the output
			// lines up with byte n of the input.
			cipher = CipherHandler.generateCipher(fileId,Cipher.ENCRYPT_MODE, refreshToken, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::"+fileId);
				// GZIP is the outer layer, so data is compressed first and then encrypted. The
				// caller must close the returned stream so that the GZIP trailer is written
				// through the cipher layer into out.
				return new GZIPOutputStream(new CipherOutputStream(out, cipher)); 
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::"+fileId);
			return new CipherOutputStream(out, cipher);
		}
		else
		{
			Cipher cipher = null;
			LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::EncryptOutputStream request has been received::::"+fileId);
			// Standalone path: this generateCipher overload takes no refresh token, so the key is
			// resolved from fileId alone.
			cipher = CipherHandler.generateCipher(fileId,Cipher.ENCRYPT_MODE, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::"+fileId);
				return new GZIPOutputStream(new CipherOutputStream(out, cipher)); 
			}
			LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::"+fileId);
			return new CipherOutputStream(out, cipher);
		}			
    }
	
	/**
	 * Returns a Cipher Outputstream, with which a sequence of bytes can be encrypted with provided OutputStream
	 * The IV prefix and a random IV are written to the given OutputStream before the encrypted bytes
	<br><br>
	 * @param orgId The organization ID to which the file belongs to i.e. encryption key associated with theorg ID
	<br><br><br>
	 * @param out The OutputStream to which the encrypted output has to be written
	<br><br><br><br><br><br>
	 * @param useGZIP To specify, whether this encryption has to be done along with compression
	<br><br><br><br><br>
	 * @return CipherOutputStream, which will encrypt the bytes of the give OutputStream
	<br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null or Remote Server access fails
	 */
	public OutputStream getEncryptOutputStream(long orgId, OutputStream out, boolean useGZIP, String refreshToken) throws java.io.IOException, EARException
    {
    	// Org-keyed encryption that writes its own IV header. It exists only in non-standalone
    	// mode.
    	if(!(AgentConfiguration.isStandAloneMode())) 
    	{
    		
    		if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
    		Cipher cipher = null;
	    	// A new random IV is created on every call, so two files encrypted under the same org
	    	// key do not share a CTR keystream start.
	    	byte[] ivBytes = RandomGenerator.getAESIV();
	    	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV EncryptOutputStream request has been received::::OrgId:::"+orgId);
	    	// The header goes to out in plain form: first IV_PREFIX, then the IV, and only then
	    	// the ciphertext. The org-keyed readers take 8 prefix bytes and 16 IV bytes, which
	    	// makes 24 header bytes, before decrypting. These writes come before generateCipher,
	    	// so if generateCipher throws, the header is already in out.
	    	out.write(AgentConstants.IV_PREFIX);
	    	out.write(ivBytes);
	    	// The same ivBytes that were just written are used for the cipher, so a reader can
	    	// rebuild the cipher from the header alone together with orgId.
	    	cipher = CipherHandler.generateCipher(orgId, Cipher.ENCRYPT_MODE, refreshToken, ivBytes, "AES/CTR/NoPadding");
	    	if(useGZIP)
	    	{
	    		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::"+orgId);
	    		// Compression sits inside the encryption and after the header, so the IV header
	    		// itself is never compressed. The decrypt side reads the header before building
	    		// its GZIPInputStream.
	    		return new GZIPOutputStream(new CipherOutputStream(out, cipher)); 
	    	}
	    	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::"+orgId);
	    	return new CipherOutputStream(out, cipher);
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}    	
    }
	
	/**
	 * Returns a Cipher Outputstream, with which a sequence of bytes can be encrypted with provided OutputStream
	 * This function encrypts the bytes written to the given output stream
	<br><br>
	 * @param fileId The file ID of the file
	<br><br><br>
	 * @param orgId The organization ID to which the file belongs to i.e. encryption key associated with theorg ID
	<br><br><br>
	 * @param out The OutputStream to which the encrypted output has to be written
	<br><br><br><br><br><br>
	 * @param useGZIP To specify, whether this encryption has to be done along with compression
	<br><br><br><br><br>
	 * @return CipherOutputStream, which will encrypt the bytes of the give OutputStream
	<br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null or Remote Server access fails
	 */	
	public OutputStream getEncryptOutputStream(String fileId, String orgId, OutputStream out, boolean useGZIP, String refreshToken) throws java.io.IOException, EARException
    {
		// Keyed by both fileId and orgId. No IV is written, so the reader must use the
		// fileId/orgId decrypt overload with the same pair of values.
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
    		if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher = null;
			LOGGER.log(Level.INFO, "FileEncryptAgent:::EncryptOutputStream request has been received::::FileId:::"+fileId+":::OrgId:::"+orgId);
			// This overload takes the orgId as a String, unlike the long orgId overload that
			// writes the IV header. The two kinds of output are not interchangeable.
			cipher = CipherHandler.generateCipher(fileId, orgId, Cipher.ENCRYPT_MODE, refreshToken, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::"+fileId);
				return new GZIPOutputStream(new CipherOutputStream(out, cipher));
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::"+fileId);
			return new CipherOutputStream(out, cipher);
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}	
    }
	
	/**
	 * Returns a Cipher Outputstream, with which a sequence of bytes can be encrypted with provided OutputStream
	 * This function encrypts the bytes written to the given output stream
	<br><br>
	 * @param fileId The file ID of the file
	<br><br><br>
	 * @param scopeId The scope ID which the file belongs to i.e. encryption key associated using scope ID ex:Zid
	<br><br><br>
	 * @param out The OutputStream to which the encrypted output has to be written
	<br><br><br><br><br><br>
	 * @param useGZIP To specify, whether this encryption has to be done along with compression
	<br><br><br><br><br>
	 * @return CipherOutputStream, which will encrypt the bytes of the give OutputStream
	<br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null or Remote Server access fails
	 */	
	public OutputStream getEncryptOutputStream(String fileId, long scopeId, OutputStream out, boolean useGZIP, String refreshToken) throws java.io.IOException, EARException
	{
		// Keyed by fileId and scopeId. No IV header is written, so only the fileId/scopeId decrypt
		// overloads can read the result.
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
    		if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher = null;
			LOGGER.log(Level.INFO, "FileEncryptAgent:::EncryptOutputStream request has been received::::FileId:::"+fileId+":::OrgId:::"+scopeId);
			// The log labels scopeId as OrgId, but the value goes to the generateCipher overload
			// that takes a long scopeId.
			cipher = CipherHandler.generateCipher(fileId, scopeId, Cipher.ENCRYPT_MODE, refreshToken, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPOutputStream::::(Compression and Encryption):::"+fileId);
				return new GZIPOutputStream(new CipherOutputStream(out, cipher));
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning OutputStream::::(Only Encryption):::"+fileId);
			return new CipherOutputStream(out, cipher);
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}	
    }
	
	/**
	 * Returns a Cipher inputStream, which decrypts the bytes of the provided InputStream
	 * using the key associated with the given fileId
<br>
	 * @param fileId The file ID of the file
	<br><br><br>
	 * @param in The InputStream from which the encrypted file content can be read
	<br><br><br>
	 * @return CipherInputStream, which will decrypt the byte if the given InputStream
	<br><br><br>
	 * @throws EARException , if any params given are null or Remote Server access fails
	 * @throws IOException, if any I/O Error occurs
	 */
	public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, String refreshToken) throws java.io.IOException, EARException
    {
		// Reads a stream written by the fileId-only encrypt overload. The input must start
		// directly with ciphertext, because this overload does not look for any IV header.
		if(!(AgentConfiguration.isStandAloneMode())) 
    	{
			
			if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher = null;
    	
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::"+fileId);
			// The mode argument is 0, not Cipher.DECRYPT_MODE. The useRedis overload shows that
			// CipherHandler treats the two values differently, and 0 is what that overload passes
			// when useRedis is true.
			cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+fileId);
				// Layers are the reverse of encryption: CipherInputStream decrypts the raw bytes,
				// and GZIPInputStream decompresses the result. The GZIPInputStream constructor
				// reads the GZIP header at once, so a read or format error can surface here rather
				// than on the first read.
				return new GZIPInputStream(new CipherInputStream(in, cipher)); 
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+fileId);
			return new CipherInputStream(in, cipher);
    	}
		else
		{
			Cipher cipher = null;
	    	
			LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received::::"+fileId);
			cipher = CipherHandler.generateCipher(fileId, 0, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+fileId);
				return new GZIPInputStream(new CipherInputStream(in, cipher)); 
			}
			LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+fileId);
			return new CipherInputStream(in, cipher);
		}
    }
	
	/**
	 * Returns a Cipher inputStream, which decrypts the bytes of the provided InputStream
	 * using the key associated with the given fileId, starting from the given offset
<br>
	 * @param fileId The file ID of the file
<br><br><br>
	 * @param in The InputStream from which the encrypted file content can be read
	 * @param offset - The position in File to decrypt & Read
<br><br><br><br>
	 * @return CipherInputStream, which will decrypt the byte if the given InputStream
	 * @throws java.io.IOException
	 * @throws EARException
	 */
	public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws java.io.IOException, EARException
    {
		// Random-access variant. The offset goes only to generateCipher, and nothing here skips
		// bytes of in, so in must already be positioned at the ciphertext byte that matches
		// offset.
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
			if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher = null;
			
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received: with offset:::"+fileId);
			// offset is passed through as a byte position. In CTR mode plaintext byte n depends
			// only on ciphertext byte n and the counter for that position, which is why decryption
			// can start partway through the file.
			cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, offset, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+fileId);
				// When useGZIP is true, offset is still a position in the compressed ciphertext.
				// The GZIPInputStream therefore needs the stream to start at a point where the
				// GZIP format can be read.
				return new GZIPInputStream(new CipherInputStream(in, cipher)); 
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+fileId);
			return new CipherInputStream(in, cipher);
    	}
		else
		{
			Cipher cipher = null;


			LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::DecryptInputStream request has been received: with offset:::"+fileId);
			// Standalone counterpart. It takes no refresh token and hands the same 0 mode and
			// offset to CipherHandler.
			cipher = CipherHandler.generateCipher(fileId, 0, offset, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+fileId);
				return new GZIPInputStream(new CipherInputStream(in, cipher)); 
			}
			LOGGER.log(Level.INFO, "KMSAgent::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+fileId);
			return new CipherInputStream(in, cipher);
		}
    }
	
	/**
	 * Returns a Cipher inputStream, which can be used to Read, decrypted bytes from given encrypted inputStream
	 * If the stream starts with the IV prefix, the IV following it is used for decryption
	<br><br>
	 * @param orgId The organization ID to which the file belongs to i.e. encryption key associated with the org ID
	<br><br><br>
	 * @param in The InputStream from which the file content can be read.
	<br><br><br>
	 * @param useGZIP To specify, whether this Decryption has to be done along with Decompression or not.
	<br>
	 * @return CipherInputStream, which will decrypt the byte from the given InputStream.
	 *  <br>
	 * @throws IOException, if any I/O Error occurs.
	 * @throws EARException , if any params given are null or Remote Server access fails
	 */
	public InputStream getDecryptInputStream(long orgId, InputStream in, boolean useGZIP, String refreshToken) throws java.io.IOException, EARException
    {
		// Reads both the header format from the orgId encrypt overload and plain ciphertext
		// without a header, choosing the cipher from what the first 8 bytes contain.
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
			if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher = null;
	    	byte[] ivPrefix = new byte[8];
	    	byte[] ivBytes = new byte[16];
	    	// The pushback buffer is exactly 8 bytes, the size of the prefix probe. That is enough
	    	// to return every probed byte when no header is found.
	    	PushbackInputStream returnStream = new PushbackInputStream(in, 8);
	    	
	    	// readNBytes returns fewer than 8 only at end of stream. For example, a 5-byte input
	    	// gives prefixLength 5, and the last 3 buffer bytes stay zero.
	    	int prefixLength = returnStream.readNBytes(ivPrefix, 0, 8);
	    	// Both arrays are hex-encoded before comparing, because arrays compare by reference
	    	// under equals. This compares contents, and all 8 buffer bytes are checked, including
	    	// any zero fill left by a short read.
	    	if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX)))
	    	{
	    		// With a header present, the next 16 bytes are the IV. After this read the stream
	    		// is positioned at the first ciphertext byte, 24 bytes into the input.
	    		returnStream.readNBytes(ivBytes, 0, 16);
	    		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received::::OrgId:::"+orgId);
    			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, "AES/CTR/NoPadding");
	    	}
	    	else
	    	{
	    		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::OrgId:::"+orgId);
    			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, "AES/CTR/NoPadding");	    		
    			// No header: the probed bytes are pushed back so the cipher sees the stream from
    			// byte 0. prefixLength limits the unread to the bytes actually read, so a 5-byte
    			// file gets back only its 5 bytes.
    			returnStream.unread(ivPrefix, 0, prefixLength);
	    	}
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+orgId);
				// The CipherInputStream wraps returnStream, not in, so any pushed-back bytes are
				// read before the rest of the original stream.
				return new GZIPInputStream(new CipherInputStream(returnStream, cipher)); 
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+orgId);
			return new CipherInputStream(returnStream, cipher);
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	/**
	 * Returns a Cipher inputStream, which can be used to Read, decrypted bytes from given encrypted inputStream
	 * If the stream starts with the IV prefix, the IV following it is used for decryption
	<br><br>
	 * @param orgId The organization ID to which the file belongs to i.e. encryption key associated with the org ID
	<br><br><br>
	 * @param in The InputStream from which the file content can be read
	<br><br><br>
	 * @param useGZIP To specify, whether this Decryption has to be done along with Decompression or not.
	<br><br><br>
	 * @return CipherInputStream, which will decrypt the byte from the given InputStream
	 * @param offset - The position in File to decrypt & Read
<br><br>
	 * @exception IOException, if any I/O Error occurs.
	 * @exception EARException , if any params given are null or Remote Server access fails
	 */
	public InputStream getDecryptInputStream(long orgId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws java.io.IOException, EARException
    {
    	// Offset read for org-keyed files. The offset means different things in the two branches:
    	// uncompressed bytes for GZIP, and ciphertext bytes after the header otherwise.
    	if(!(AgentConfiguration.isStandAloneMode()))
    	{
    		if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
    		if(useGZIP)
    		{
    			// With GZIP, a position in the decompressed data cannot be mapped to a ciphertext
    			// position. So the whole stream is opened from the start and the skip runs over
    			// decompressed output, which means every skipped byte is decrypted and inflated.
    			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::With Offset:::DecryptInputStream Request::::OrgId:::{0}", new Object[]{orgId});
    			InputStream inputstream = this.getDecryptInputStream(orgId, in, useGZIP, refreshToken);
    			// The value skip returns is not checked. Skipping fewer than offset bytes, for
    			// example near the end of the data, is not reported.
    			inputstream.skip(offset);
    			return inputstream;
    		}
    		else
    		{
    			Cipher cipher = null;
    	    	byte[] ivPrefix = new byte[8];
    	    	byte[] ivBytes = new byte[16];
    	    	PushbackInputStream returnStream = new PushbackInputStream(in, 8);
    	    	
    	    	// Same header probe as the non-offset overload: 8 bytes are read and the hex forms
    	    	// are compared against IV_PREFIX.
    	    	int prefixLength = returnStream.readNBytes(ivPrefix, 0, 8);
    	    	if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX)))
    	    	{
    	    		returnStream.readNBytes(ivBytes, 0, 16);
    	    		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}", new Object[]{orgId});
        			// Header found: the cipher gets the stored IV plus offset, and the skip below
        			// is counted from the first ciphertext byte after the 24 header bytes. For
        			// offset 100, bytes 24 to 123 of the input are skipped, and plaintext byte 100
        			// is the first one returned.
        			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding");
    	    	}
    	    	else
    	    	{
    	    		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with Offset::::OrgId:::{0}",new Object[]{orgId});
        			// No header: the cipher is built from orgId and offset alone. The 8 probed
        			// bytes are then pushed back, so the skip below counts from byte 0 of the
        			// input.
        			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, offset, "AES/CTR/NoPadding");	    		
        			returnStream.unread(ivPrefix, 0, prefixLength);
    	    	}
    	    	// The skip runs on raw ciphertext before decryption, which CTR allows because
    	    	// positions line up one to one. The cipher already built with the same offset then
    	    	// decrypts from that point. The skip count and the offset given to generateCipher
    	    	// must stay equal.
    	    	SkipInputStream skipstream = new SkipInputStream(returnStream);
    			skipstream.skip(offset);
    			
    	    	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}", new Object[]{orgId});
    	    	return new CipherInputStream(skipstream, cipher);
    		}
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	/**
	 * Gets the prefixed IVBytes from the given file
	<br>
	 * @param in The InputStream from which the file content can be read
	 */
	public byte[] getIVBytes(InputStream in) throws java.io.IOException, EARException
	{
		// Reads the IV header from a stream written by the orgId encrypt overload and returns the
		// 16 IV bytes. It consumes 24 bytes, so in is left at the first ciphertext byte.
		byte[] ivPrefix = new byte[8];
    	byte[] ivBytes = new byte[16];
    	
    	// The return value of readNBytes is ignored. On a stream shorter than 8 bytes the buffer
    	// keeps zero fill, and the comparison below fails.
    	in.readNBytes(ivPrefix, 0, 8);
    	if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX)))
    	{
    		in.readNBytes(ivBytes, 0, 16);
    		return ivBytes;
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::No IVBytes Prefixed to the given File:::");
    		// The 8 probed bytes are not pushed back before this exception, so in has already
    		// moved past them.
    		throw new EARException("E012_1");
    	}
	}
	
	/**
	 * Returns a Cipher inputStream, which can be used to Read, decrypted bytes from given encrypted inputStream
	 * using the given IV, starting from the given offset
<br>
	 * @param orgId The organization ID to which the file belongs to i.e. encryption key associated with the org ID
<br><br><br><br>
	 * @param in The InputStream from which the file content can be read
<br><br><br><br>
	 * @param ivBytes - The IV used for decryption
<br><br><br><br>
	 * @param useGZIP To specify, whether this Decryption has to be done along with Decompression or not.
<br><br><br><br>
	 * @param isDFSCompressed - True/False <br>
	 * @param offset - The position in File to decrypt & Read
<br><br>
	 * @return CipherInputStream, which will decrypt the byte from the given InputStream<br><br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null, the file is compressed or Remote Server access fails
	 */
	public InputStream getDecryptInputStream(long orgId, InputStream in, byte[] ivBytes, boolean useGZIP, boolean isDFSCompressed, long offset, String refreshToken) throws java.io.IOException, EARException
    {
    	// Decrypts with an IV the caller supplies, usually one taken earlier from getIVBytes, so a
    	// range can be read without reading the header again.
    	if(!(AgentConfiguration.isStandAloneMode()))
    	{
    		if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
    		// Only uncompressed data is accepted: if either isDFSCompressed or useGZIP is true,
    		// the call throws "E012_2". A compressed stream cannot be entered at an arbitrary byte
    		// offset.
    		if(!isDFSCompressed && !useGZIP)
    		{
    			Cipher cipher = null;
    			
    	    	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::UniqueIV DecryptInputStream request has been received with Offset::::OrgId:::{0}", new Object[]{orgId});
    			// offset only sets up the cipher. Nothing here skips, so in must already start at
    			// ciphertext byte offset, counted after the 24-byte header. For offset 0, that is
    			// the position getIVBytes leaves the stream at.
    			cipher = CipherHandler.generateCipher(orgId, 0, refreshToken, ivBytes, offset, "AES/CTR/NoPadding");
    		
    			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream with Offset::::(Only Decryption):::{0}", new Object[]{orgId});
    			// The header is not checked here, so this returns garbled plaintext rather than an
    			// error if in is positioned wrongly or ivBytes is wrong.
    			return new CipherInputStream(in, cipher);
    		}
    		else
    		{
    			LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::This API is NOT supported for Compressed File:::");
    			throw new EARException("E012_2");
    		}    		
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	/**
	 * Returns a Cipher inputStream, which can be used to Read, decrypted bytes from given encrypted inputStream
	 * using the key associated with the given fileId and orgId
<br>
	 * @param fileId The file ID of the file
<br><br><br>
	 * @param orgId The organization ID to which the file belongs to i.e.decryption key associated with the org ID
<br><br><br>
	 * @param in The InputStream from which the file content can be read
<br><br><br>
	 * @return CipherInputStream, which will decrypt the byte from the given InputStream
	<br><br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null or Remote Server access fails
	 */
	public InputStream getDecryptInputStream(String fileId, String orgId, InputStream in, boolean useGZIP, String refreshToken) throws java.io.IOException, EARException
    {
		// Reader for the fileId/orgId encrypt overload. Like that overload, it has no IV header
		// handling.
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
			if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher = null;
			
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::FileId:::"+fileId+":::OrgId:::"+orgId);
			// The 0 mode is placed between orgId and the token, and the same String orgId key
			// source as at encryption is used.
			cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+fileId);
				return new GZIPInputStream(new CipherInputStream (in, cipher));
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+fileId);
			return new CipherInputStream (in, cipher);
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	/**
	 * Returns a Cipher inputStream, which can be used to Read, decrypted bytes from given encrypted inputStream
	 * using the key associated with the given fileId and orgId, starting from the given offset
	<br><br>
	 * @param fileId The file ID of the file
	<br><br><br>
	 * @param orgId The organization ID to which the file belongs to i.e. encryption key associated with the org ID
	<br><br><br>
	 * @param in The InputStream from which the file content can be read
	<br><br><br>
	 * @return CipherInputStream, which will decrypt the byte from the given InputStream
	<br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null or Remote Server access fails
	 * @param offset - The position in File to decrypt & Read
	 */
	public InputStream getDecryptInputStream(String fileId, String orgId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws java.io.IOException, EARException
    {
		// The offset is passed only to generateCipher, so in must already be positioned at the
		// matching ciphertext byte; nothing here skips.
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
			if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher = null;
			
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with offset::::FileId:::"+fileId+":::OrgId:::"+orgId);
			// This mirrors the non-offset overload, with offset placed after the token in the
			// generateCipher call.
			cipher = CipherHandler.generateCipher(fileId, orgId, 0, refreshToken, offset, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+fileId);
				return new GZIPInputStream(new CipherInputStream (in, cipher));
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+fileId);
			return new CipherInputStream (in, cipher);
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	/**
	 * Returns a Cipher inputStream, which can be used to decrypt bytes from the given encrypted InputStream
	 * using the key associated with the given fileId and scopeId
	<br><br>
	 * @param fileId The file ID of the file
<br><br><br><br>
	 * @param scopeId The scope Id which the file belongs to i.e. decryption key associated using scope ID ex:Zid
<br><br><br><br>
	 * @param in The InputStream from which the file content can be read
<br><br><br><br>
	 * @param useGZIP To specify, whether this Decryption has to be done along with Decompression or not
<br><br><br>
	 * @return CipherInputStream, which will decrypt the byte from the given InputStream
	<br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null or Remote Server access fails
	 */
	public InputStream getDecryptInputStream(String fileId, long scopeId, InputStream in, boolean useGZIP, String refreshToken) throws java.io.IOException, EARException
    {
		// Reader for the fileId/scopeId encrypt overload, with no IV header handling.
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
			if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher = null;
			
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::FileId:::"+fileId+":::OrgId:::"+scopeId);
			// The scopeId is passed as a long, matching the encrypt side, and the mode argument is
			// 0.
			cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+fileId);
				return new GZIPInputStream(new CipherInputStream (in, cipher));
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+fileId);
			return new CipherInputStream (in, cipher);
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	/**
	 * Returns a Cipher inputStream, which can be used to decrypt bytes from the given encrypted InputStream
	 * using the key associated with the given fileId and scopeId, starting from the given offset
<br><br>
	 * @param fileId The file ID of the file
<br><br><br>
	 * @param scopeId The scope ID which the file belongs to i.e. decryption key associated using scope ID ex:Zid
<br><br><br>
	 * @param in The InputStream from which the file content can be read
<br><br><br>
	 * @param useGZIP To specify, whether this Decryption has to be done along with Decompression or not
<br><br><br>
	 * @return CipherInputStream, which will decrypt the byte from the given InputStream
<br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null or Remote Server access fails
	 * @param offset - The position in File to decrypt & Read
	 */
	public InputStream getDecryptInputStream(String fileId, long scopeId, InputStream in, boolean useGZIP, long offset, String refreshToken) throws java.io.IOException, EARException
    {
		// Offset variant for scopeId keys. As with the other fileId offset readers, in must
		// already start at the ciphertext byte that matches offset.
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
			if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher = null;
			
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received with offset::::FileId:::"+fileId+":::OrgId:::"+scopeId);
			// offset follows the token, the same argument order used by the fileId/orgId offset
			// reader.
			cipher = CipherHandler.generateCipher(fileId, scopeId, 0, refreshToken, offset, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+fileId);
				return new GZIPInputStream(new CipherInputStream (in, cipher));
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+fileId);
			return new CipherInputStream (in, cipher);
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	/**
	 * Returns a Cipher inputStream, which can be used to decrypt bytes from the given encrypted InputStream
	 * using the key associated with the given fileId
<br>
	 * @param fileId The file ID of the file
<br><br><br><br>
	 * @param in The InputStream from which the file content can be read
<br><br><br><br>
	 * @param useGZIP To specify, whether this Decryption has to be done along with Decompression or not
<br><br><br><br>
	 * @param useRedis To specify, whether the file key has to be fetched from redis or not.
<br><br><br><br>
	 * @return CipherInputStream, which will decrypt the byte from the given InputStream
<br><br><br><br><br>
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if any params given are null or Remote Server access fails
	 */
	public InputStream getDecryptInputStream(String fileId, InputStream in, boolean useGZIP, String refreshToken, boolean useRedis) throws java.io.IOException, EARException
    {
		// Same as the fileId-only reader, except the caller chooses between two key lookups in
		// CipherHandler.
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
			if(refreshToken == null)
        	{
        		LOGGER.log(Level.SEVERE, ":::FileEncryptAgent:::RefreshToken is NULL:::");
        		throw new EARException("E000");
        	}
			Cipher cipher= null;
			
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::DecryptInputStream request has been received::::"+fileId);
			// useRedis true passes 0, which is what the other fileId readers pass. False passes
			// Cipher.DECRYPT_MODE, the value those readers never use. That argument decides which
			// path CipherHandler takes.
			if(useRedis)
				cipher = CipherHandler.generateCipher(fileId, 0, refreshToken, "AES/CTR/NoPadding");
			else					
				cipher = CipherHandler.generateCipher(fileId, Cipher.DECRYPT_MODE, refreshToken, "AES/CTR/NoPadding");
			if(useGZIP)
			{
				LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning GZIPInputStream::::(Decryption and Decompression):::"+fileId);
				return new GZIPInputStream(new CipherInputStream (in, cipher));
			}
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Returning InputStream::::(Only Decryption):::"+fileId);
			return new CipherInputStream (in, cipher);
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	public OutputStream getEncryptOutputStream(String encryptionKey, OutputStream out, boolean useGZIP) throws java.io.IOException, EARException
    {
    	// Encrypts with a key supplied by the caller as Base64 text, so no refresh token or remote
    	// lookup is involved. It still throws "E010_13" in standalone mode.
    	if(!(AgentConfiguration.isStandAloneMode()))
    	{
	    	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::EncryptOutputStream request has been received::::");
	    	Cipher cipher = null;
	    	byte[] ivBytes = RandomGenerator.getAESIV();    	    	
	    	// java.util.Base64 throws IllegalArgumentException on text that is not valid Base64.
	    	// That exception escapes unwrapped, not as EARException.
	    	byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);
	    	// Only 32-byte keys, that is AES-256, are accepted. For example, a 44-character Base64
	    	// string with one trailing '=' decodes to 32 bytes and passes, while one that decodes
	    	// to 16 bytes is rejected.
	    	if(keyBytes.length==32)
	    	{
		    	// The header is written only after the key length check, so a rejected key leaves
		    	// out untouched. The layout is the same prefix plus IV used by the orgId overload.
		    	out.write(AgentConstants.IV_PREFIX);
		    	out.write(ivBytes);
		    	cipher = CipherHandler.generateCipher(keyBytes, ivBytes, Cipher.ENCRYPT_MODE, "AES/CTR/NoPadding");
		    	if(useGZIP)
		    	{
		    		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::Returning GZIPOutputStream::::(Compression and Encryption):::");
		    		// As with the other writers, the caller must close the returned
		    		// GZIPOutputStream so the compressed trailer passes through the cipher into
		    		// out.
		    		return new GZIPOutputStream(new CipherOutputStream(out, cipher)); 
		    	}
		    	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::Returning OutputStream::::(Only Encryption):::");
		    	return new CipherOutputStream(out, cipher);
	    	}
	    	else
	    	{
	    		LOGGER.log(Level.SEVERE, "FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
	    		throw new EARException("E011_1");
	    	}
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    	
    }

	/**
	 * Reader for the Base64-key writer. The header is required here: without the IV prefix there
	 * is no IV to use, so the call fails rather than falling back.
	 */
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP) throws java.io.IOException, EARException
    {
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
	    	Cipher cipher = null;
	    	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::DecryptInputStream request has been received:::");
	    	// Same 32-byte rule as encryption. The key is decoded and checked before any byte of
	    	// in is read.
	    	byte[] keyBytes = Base64.getDecoder().decode(decryptionKey);
	    	if(keyBytes.length==32)
	    	{
		    	byte[] ivPrefix = new byte[8];
		    	byte[] ivBytes = new byte[16];
		    	// The stream is not wrapped in a PushbackInputStream, so the 8 probed bytes are
		    	// consumed whether or not they match.
		    	in.readNBytes(ivPrefix, 0, 8);
		    	if(HexConverterUtil.BASE16_ENCODE(ivPrefix).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX)))
		    	{
		    		in.readNBytes(ivBytes, 0, 16);
		    		// The IV comes from the stream itself, and the mode argument is again 0, as in
		    		// the other decrypt calls.
		    		cipher = CipherHandler.generateCipher(keyBytes, ivBytes, 0, "AES/CTR/NoPadding");
		        	if(useGZIP)
		        	{
		        		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::Returning GZIPInputStream::::(Decryption and Decompression):::");
		        		return new GZIPInputStream(new CipherInputStream(in, cipher)); 
		        	}
		        	LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::Returning InputStream::::(Only Decryption):::");
		        	return new CipherInputStream(in, cipher);
		    	}
		    	else
		    	{
		    		LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK:::IV Not Present in the Encrypted File:::");
		    		// The 8 probed bytes have already been consumed when this exception is thrown.
		    		throw new EARException("E011_2");
		    	}
	    	}
	    	else
	    	{
	    		LOGGER.log(Level.SEVERE, "FileEncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
	    		throw new EARException("E011_1");
	    	}
    	}
		else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	/**
	 * Returns a Cipher inputStream, which can be used to Read, decrypted bytes from given encrypted inputStream
	 * @param decryptionKey The Base64 Key for Decryption
<br><br><br><br><br><br><br>
	 * @param in The InputStream from which the file content can be read
<br><br><br><br><br><br>
	 * @param useGZIP To specify, whether this Decryption has to be done along with Decompression or not
<br><br><br><br><br><br><br>
	 * @return CipherInputStream, which will decrypt the byte from the given InputStream
<br>
	 * @param offset - The position in File to decrypt & Read
	 * @throws IOException, if any I/O Error occurs
	 * @throws EARException , if the key is invalid or the IV is not present
	 */
	public InputStream getDecryptInputStream(String decryptionKey, InputStream in, boolean useGZIP, long offset) throws java.io.IOException, EARException
    {
		if(!(AgentConfiguration.isStandAloneMode()))
    	{
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::CSK with Offset:::DecryptInputStream Request:::");
			// Delegates to the Base64-key reader, so the key check and header parsing happen
			// first. offset then counts bytes of decrypted output, or decompressed output when
			// useGZIP is true, never header bytes.
			InputStream inputstream = this.getDecryptInputStream(decryptionKey, in, useGZIP);
			if(!useGZIP)
			{
				// Only the uncompressed stream is wrapped in SkipInputStream before skipping. With
				// GZIP the skip runs directly on the GZIPInputStream.
				inputstream = new SkipInputStream(inputstream);
			}
			// Skipping here reads through the data, so every skipped byte is decrypted, and with
			// GZIP also inflated. The cost grows with offset, unlike the org-keyed reader that
			// skips raw ciphertext.
			inputstream.skip(offset);
			return inputstream;
    	}
		else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
    }
	
	/**
	 * Migrates the given file from one org Key to another.
	 * @throws EARException 
	 * @throws JSONException 
	 */
	public void migrateModuleKey(String resourceId, String oldOrgId, String newOrgId, String refreshToken) throws EARException, JSONException
	{
		// Key migration is only available in non-standalone mode. In standalone mode it throws
		// "E010_13" and nothing is migrated.
		if(!(AgentConfiguration.isStandAloneMode())) 
    	{
			// MigrationHandler does the work. Because the success log comes after this call, an
			// exception from the migration skips the log and reaches the caller.
			MigrationHandler.migrateModuleKey(resourceId, oldOrgId, newOrgId, refreshToken);
			LOGGER.log(Level.INFO, "::::FileEncryptAgent:::Migrate Module Keys:::{0} FileId migrated from {1} to {2} org", new Object[]{resourceId,oldOrgId,newOrgId});
    	}
    	else
    	{
    		LOGGER.log(Level.SEVERE, "KMSAgent:::FileEncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
    		throw new EARException("E010_13");
    	}
	}
}
