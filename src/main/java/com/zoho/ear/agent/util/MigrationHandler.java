/*
 * Asks the KMS of the token's module to move a file's key from the old org to the new one, and
 * logs the status it returns. A refused or unreachable request surfaces as EARException from
 * requestKMS. An answer without a status string throws JSONException.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <P>MigrationHandler::: Moves a file's key from one org to another in the KMS.
 */
public class MigrationHandler
{
	final static Logger LOGGER = Logger.getLogger(MigrationHandler.class.getName());

	public static void migrateModuleKey(String resourceId, String oldOrgId, String newOrgId, String refreshToken) throws EARException, JSONException
	{
		JSONObject response = CipherHandler.requestKMS("migrate", refreshToken, "fileId", resourceId, "oldOrgId", oldOrgId, "newOrgId", newOrgId);
		LOGGER.log(Level.INFO, ":::MigrationHandler:::KMS answer:::"+response.getString("status")+":::FileId:::"+resourceId);
	}
}
