/*
 * Formats bytes as lowercase hex with no separators, two characters per byte.
 */
package com.zoho.ear.common.util;

import java.util.HexFormat;

/**
 * <P>HexConverterUtil::: Converts bytes to hex strings.
 */
public class HexConverterUtil
{
	public static String BASE16_ENCODE(byte[] bytes)
	{
		return HexFormat.of().formatHex(bytes);
	}
}
