/*
 * Checked exception whose message is the agent's error code or a description of the failure.
 */
package com.zoho.ear.common.util;

/**
 * <P>EARException::: Thrown by the agent, carrying the error code of what failed.
 */
public class EARException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EARException(String errorCode)
	{
		super(errorCode);
	}
}
