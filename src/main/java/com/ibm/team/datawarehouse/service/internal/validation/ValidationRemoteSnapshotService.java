package com.ibm.team.datawarehouse.service.internal.validation;

import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.etl.AbstractRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.datawarehouse.service.etl.util.EtlLoggingUtil;
import com.ibm.team.datawarehouse.service.validation.IValidationRemoteSnapshotService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ValidationRemoteSnapshotService validates the rule mappings and the links against
 * the ODS data and counts how many checks passed or failed.
 */
public class ValidationRemoteSnapshotService extends AbstractRemoteSnapshotService implements IValidationRemoteSnapshotService {
	/**
	 * Tally of link checks for one link name, used only for the results log.
	 */
	private class Counts {
		public int passCount = 0;
		public int failCount = 0;
	}

	/**
	 * Hex digits used to format MD5 digests.
	 */
	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/**
	 * Shared MD5 digest instance.
	 */
	private static final MessageDigest MD5;

	/**
	 * Initialize the MD5 object.
	 */
	static {
		// If MD5 is unavailable the shared field stays null; convertToMD5 asks for its own
		// instance and does not use this field.
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// ignored
		}

		MD5 = md5;
	}

	/**
	 * Update Snapshot
	 * @param ctxt Context for the update
	 * @return Success.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean updateSnapshot(IContext ctxt) throws TeamRepositoryException {
		boolean success = true;

		Log log = LogFactory.getLog(this.getClass());
		EtlLoggingUtil.logEtlJobStarted(log, getDisplayName());

		final Timestamp currTime = new Timestamp(new Date().getTime());
		InputStream mappingStream = null;
		IDataQueryResult result = null;
		Map <String, Counts> counts = new HashMap <String, Counts>();
		
		try
		{	
	        // Obtain a connection to the database indicated by the context.
			Connection con = ctxt.getDataWarehouseConnection();
			File mapping;
			
			// Load the definitions of all the rules that are going to be used to do the validation checks.
			mapping = getMappingFile();
			// The bundled resource is used only when neither the configured file nor a local
			// validation.map is readable.
			if (mapping == null) {
				// the resource of the class's own bundle: its classes' folder or jar
				URL fileURL = getClass().getResource("/resources/validation.map"); //$NON-NLS-1$
				mappingStream = fileURL.openStream();
			} else {
				mappingStream = new FileInputStream(mapping);
			}

			Properties props = new Properties();
			props.load(mappingStream);
			
			// Validate each rule mapping against the ODS schema.
			for(Object o : props.values()) {
				if(o == null) continue;
				String map = (String)o;

				String[] items = map.split(",");

				// Mapping values are comma-separated with 11 to 13 fields; any other count is only
				// logged here and does not fail the run.
				if (items.length >= 11 && items.length <= 13) {
					if (items.length == 11) {
						if(!ValidationUtil.validateMapping(con, ctxt.getODSSchemaName(), items[0].trim(), items[1].trim(), items[2].trim(), items[3].trim(), items[4].trim(), items[5].trim(), items[6].trim(), items[7].trim(), items[8].trim(), items[9].trim(), items[10].trim(), log))
							success = false;
					} else if (items.length == 12) {
						if(!ValidationUtil.validateMapping(con, ctxt.getODSSchemaName(), items[0].trim(), items[1].trim(), items[2].trim(), items[3].trim(), items[4].trim(), items[5].trim(), items[6].trim(), items[7].trim(), items[8].trim(), items[9].trim(), items[10].trim(), items[11].trim(), log))
							success = false;
					} else if (items.length == 13) {
						// With 13 fields the first field is not passed to the mapping check; only
						// fields 1 to 12 are validated.
						if(!ValidationUtil.validateMapping(con, ctxt.getODSSchemaName(), items[1].trim(), items[2].trim(), items[3].trim(), items[4].trim(), items[5].trim(), items[6].trim(), items[7].trim(), items[8].trim(), items[9].trim(), items[10].trim(), items[11].trim(), items[12].trim(), log))
							success = false;
					}
				} else {
					log.error("Invalid mapping: " + map);
				}
            }
            
            // If the rule mapping wasn't good, there is no reason to continue trying to validate anything.
			if (!success) return success;

			// Query all auditable links so each one can be validated against its rule.
			IServerQueryService queryService = getQueryService();
			IDataQuery query = IDataQuery.FACTORY.newInstance(BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT);
	        query.select(BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT.name());
	        query.select(BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT.sourceRef().referencedItem().itemId());
	        query.select(BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT.sourceRef().uri());
	        query.select(BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT.targetRef().referencedItem().itemId());
	        query.select(BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT.targetRef().uri());
	        query.select(BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT.modified());
			
			result = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS);

        	// On Oracle the item ids are padded to 40 characters.
    		boolean isOracle = ctxt.getDbVendor().compareToIgnoreCase("ORACLE") == 0; //$NON-NLS-1$

    		// For each row returned by the link query query...
    		while( result.hasNext() ) {
            	IDataRow dataRow = result.nextDataRow();
            	String name = dataRow.getString(0);
            	
            	// Get the property map corresponding to the name.  If it is not in the list of rules to process, ignore it.
            	String map = props.getProperty(name);
            	
            	// Links whose name has no entry in the mapping file are skipped and appear in
            	// neither the pass nor the fail counts.
            	if (map == null) continue;
            	
            	// For that row, tokenize the link rule so we can figure out what rules, from what sources we should be validating.
				String[] items = map.split(",");
				
				if (items.length >= 11 && items.length <= 13) {
					UUID sourceUUID = dataRow.getUUID(1);
					String sourceURI = dataRow.getString(2);
					UUID targetUUID = dataRow.getUUID(3);
					String targetURI = dataRow.getString(4);
					Timestamp lastModified = dataRow.getTimestamp(5);
					String uuidMD5 = null;
					String uuid = null;
					
					// Without an item id, the link end is identified by the MD5 of its URI.
					if(sourceUUID == null) {
						uuidMD5 = convertToMD5(sourceURI);
						uuid = uuidMD5;
					}
					else {
						uuid = sourceUUID.getUuidValue();
						// Oracle ids are padded with spaces to 40 characters so they compare equal
						// to the stored values.
						if(isOracle)
							uuid = AbstractSnapshotService.padString(uuid, 40L, ' ');
						// An item-backed end without a URI gets a synthetic "uuid:" URI built from
						// the possibly padded id.
						if(sourceURI == null || sourceURI.isEmpty())
							sourceURI = "uuid:" + uuid; //$NON-NLS-1$
					}

					String targetuuidMD5 = null;
					String targetuuid = null;
					// Same rule as the source end: without an item id the target is identified by
					// the MD5 of its URI.
					if(targetUUID == null) {
						targetuuidMD5 = convertToMD5(targetURI);
						targetuuid = targetuuidMD5;
					}
					else
					{
						targetuuid = targetUUID.getUuidValue();
						
						if(isOracle)
							targetuuid = AbstractSnapshotService.padString(targetuuid, 40L, ' ');

						if(targetURI == null || targetURI.isEmpty())
							targetURI = "uuid:" + targetuuid; //$NON-NLS-1$
					}
					
					boolean warn = false;
					if (items.length == 11) {
						if(!ValidationUtil.validateLink(con, ctxt.getODSSchemaName(), items[0].trim(), items[1].trim(), items[2].trim(), items[3].trim(), items[4].trim(), items[5].trim(), items[6].trim(), items[7].trim(), items[8].trim(),
								items[9].trim(), items[10].trim(), name, uuid, sourceURI, targetuuid, targetURI, log, lastModified)) {
							success = false;	
							warn = true;
						}
					} else if (items.length == 12) {
						if(!ValidationUtil.validateLink(con, ctxt.getODSSchemaName(), items[0].trim(), items[1].trim(), items[2].trim(), items[3].trim(), items[4].trim(), items[5].trim(), items[6].trim(), items[7].trim(), items[8].trim(),
								items[9].trim(), items[10].trim(), items[11].trim(), name, uuid, sourceURI, targetuuid, targetURI, log, lastModified)) {
							success = false;
							warn = true;
						}
					} else if (items.length == 13) {
						// With 13 fields the first field is passed after the rule fields instead
						// of first, so its position in the call differs from the 11 and 12 field
						// forms.
						if(!ValidationUtil.validateLink(con, ctxt.getODSSchemaName(), items[1].trim(), items[2].trim(), items[3].trim(), items[4].trim(), items[5].trim(), items[6].trim(), items[7].trim(), items[8].trim(),
								items[9].trim(), items[10].trim(), items[11].trim(), items[12].trim(), items[0].trim(), name, uuid, sourceURI, targetuuid, targetURI, log, lastModified)) {
							success = false;
							warn = true;
						}    						
					} else {
						continue;
					}

					// Counts are kept per link name; the first row for a name creates its entry.
					Counts cnt = counts.get(name);
					if (cnt == null) {
						cnt = new Counts();
						counts.put(name, cnt);
					}

					if (warn) {
						cnt.failCount++;
					}
					else { 
						cnt.passCount++;
					}
					
				} else {
					// Unlike the mapping pass, a bad field count found while checking links fails
					// the run.
					log.error("Invalid mapping: " + map);
					success = false;
				}
            }
		}
		catch( Exception e )
		{
			success = false;
			// Any failure, including IO errors on the mapping file, is rethrown wrapped; the
			// finally block still runs first with success set to false.
			throw new TeamRepositoryException( e );
		}
		finally
        {
			if( result != null )
				result.close();
			
			if( mappingStream != null ) {
				try {
					mappingStream.close();
				} catch (IOException e) {
					log.error(e);
				}
			}

	        // The modified-since marker is written with the final success flag, on success or
	        // failure, using the time taken when the run started.
	        Connection con = ctxt.getDataWarehouseConnection();
	        DataWarehouseFunctions.setModifiedSince( con, ctxt.getConfigSchemaName(), success, currTime, "_UhSf0Vh4EeOGh4tRo_PP7g" );
			StringBuffer sb = new StringBuffer();
			
			// Log the results from the validation tests to the log file.
			for (String key : counts.keySet()) {
				sb.append(key + ": " + counts.get(key).passCount + " passes, " + counts.get(key).failCount + " fails\n");
			}
			
			log.info("Results:\n" + sb.toString());
			
            EtlLoggingUtil.logEtlJobFinished( log, getDisplayName(), success );

			// A failure notification goes out whenever the run did not succeed, including when an
			// exception is being rethrown.
			if( !success ) {
				getDataWarehouseService().sendSnapshotFailureNotification("_UhSf0Vh4EeOGh4tRo_PP7g");
			}
        }

		return success;
	}

	/**
	 * The service runs only when it is enabled.
	 */
	@Override
	public boolean canRun() {
		// A failure to read the enabled flag is treated as not runnable rather than propagated.
		try {
			return isEnabled();
		} catch (TeamRepositoryException ex) {
			return false;
		}
	}

	/**
	 * No way to configure this service.
	 */
	@Override
	public boolean isConfigurable() {
		return false;
	}
	
	/**
	 * No connectivity to test for this service.
	 */
	@Override
	public boolean pingConnection() {
		return true;
	}

	/**
	 * No dependencies on any XDCs in this service.
	 */
	@Override
	protected String[] getXDCIds() {
		return new String[0];
	}

	/**
	 * No dependencies on any resource categories in this service.
	 */
	@Override
	protected String[] getResourceCategories() {
		return new String[0];
	}

	@Override
	public IRemoteSnapshotService.Precedence getPrecedence() {
		return IRemoteSnapshotService.Precedence.lowest;
	}
	
	public List<String> getResourceGroupIds() {
		return Collections.singletonList("_UhSf0Vh4EeOGh4tRo_PP7g");
	}


    /**
     * Given a value, return its MD5 value as a lowercase hex string, or null if it can't be computed.
     */
    private String convertToMD5(String value) {
    	if (value == null) return null;

        // A new digest is created on every call, so concurrent calls share no digest state.
        MessageDigest hasher = null;
        try {
            hasher = MessageDigest.getInstance( "MD5" ); //$NON-NLS-1$
        } catch( NoSuchAlgorithmException e ) {
            return null;
        }
        
		byte[] bytes;
		try {
			bytes = hasher.digest( value.getBytes("UTF-8") );
		} catch (UnsupportedEncodingException e) {
			return null;
		}
        
        // MD5 digests are always 16 bytes; anything else yields null rather than a malformed id.
        if( bytes == null || bytes.length != 16 )
            return null;
        
        // Each byte becomes two hex chars, high nibble first, so 16 bytes give 32 chars; for
        // example 0x3f gives "3f".
        char[] result = new char[32];
        int resultIndex = 0;
        for( int i = 0; i < bytes.length; i++ ) {
            // The mask keeps the result in 0 to 15 even though the shift acts on a sign-extended
            // byte.
            result[resultIndex++] = HEX_CHARS[ (bytes[i] >>> 4) & 0xf ]; 
            result[resultIndex++] = HEX_CHARS[ bytes[i] & 0x0f ];
        }
        
        return new String( result );
	}

    /**
     * Look for the mapping file in either the property file for the service or on the system.
     * @throws TeamRepositoryException
     */
	private File getMappingFile() throws TeamRepositoryException {
	    // A configured path wins only if it names an existing readable file; otherwise
	    // validation.map in the working directory is tried.
	    String file = getStringConfigProperty( "mapping.file" );
	    if( file != null && file.length() > 0 ) {
            final File dbFile = new File( file );
            if( dbFile.exists() && dbFile.isFile() && dbFile.canRead() )
                return dbFile;
	    }
	    
        final File dbFile = new File( "validation.map" );
        if( dbFile.exists() && dbFile.isFile() && dbFile.canRead() )
            return dbFile;

        // A null result tells updateSnapshot to fall back to the resource inside the bundle.
        return null;
    }

	 private IServerQueryService getQueryService() {
	        return getService( IServerQueryService.class );
	 }
}
