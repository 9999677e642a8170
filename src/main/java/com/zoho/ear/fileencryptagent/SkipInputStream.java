/*
 * Makes skip(n) read and discard at most 8192 bytes per read until n bytes are consumed or the
 * stream ends, and returns the count read. For example, skip(20000) reads 8192, 8192 and then 3616
 * bytes, and n <= 0 returns 0.
 */
package com.zoho.ear.fileencryptagent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <P>SkipInputStream::: Skips by reading, so that skip(n) skips n bytes unless the stream ends first
 * (CipherInputStream skips only the bytes it has buffered).
 */
class SkipInputStream extends FilterInputStream
{
	SkipInputStream(InputStream in)
	{
		super(in);
	}

	@Override
	public long skip(long n) throws IOException
	{
		byte[] buffer = new byte[8192];
		long skipped = 0;
		while(skipped < n)
		{
			int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
			if(read < 0)
			{
				break;
			}
			skipped += read;
		}
		return skipped;
	}
}
