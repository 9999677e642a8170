/*
 * Encrypts a file with GZIP into memory under one file id, then decrypts those bytes through the
 * same agent and prints them as UTF-8 text. The refresh token is given to the agent before
 * getInstance and again on each stream call.
 */
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A caller of FileEncryptAgent: encrypts a file with GZIP under a file id, decrypts it back and prints the text.
 * Usage: EncryptFileExample <refresh token> <file id> <file>
 */
public class EncryptFileExample
{
	public static void main(String[] args) throws Exception
	{
		String refreshToken = args[0];
		String fileId = args[1];
		FileEncryptAgent.setAuthToken(refreshToken);
		FileEncryptAgent agent = FileEncryptAgent.getInstance();

		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// The encrypting stream is closed before the buffer is read, so anything it writes on
		// close is in the bytes decrypted below.
		try(OutputStream out = agent.getEncryptOutputStream(fileId, encrypted, true, refreshToken))
		{
			Files.copy(Path.of(args[2]), out);
		}
		try(InputStream in = agent.getDecryptInputStream(fileId, new ByteArrayInputStream(encrypted.toByteArray()), true, refreshToken))
		{
			System.out.print(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
