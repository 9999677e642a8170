/*
 * Supplies a new random 16-byte AES IV on each call from one shared SecureRandom.
 */
package com.zoho.ear.common.util;

import java.security.SecureRandom;

/**
 * <P>RandomGenerator::: Generates random bytes for keys and IVs.
 */
public class RandomGenerator
{
	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] getAESIV()
	{
		byte[] ivBytes = new byte[16];
		RANDOM.nextBytes(ivBytes);
		return ivBytes;
	}
}
