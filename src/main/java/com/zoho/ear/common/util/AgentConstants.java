package com.zoho.ear.common.util;

import java.nio.charset.StandardCharsets;

/**
 * <P>AgentConstants::: Constants shared by the agent's classes.
 */
public class AgentConstants
{
	/** The 8-byte marker written before a unique IV at the start of an encrypted stream */
	public static final byte[] IV_PREFIX = "EAR_IV::".getBytes(StandardCharsets.US_ASCII);
}
