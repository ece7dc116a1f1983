package com.ibm.rational.datacollection.service.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.exception.ModelException;
import com.ibm.rational.datacollection.model.mapping.MappingParser;
import com.ibm.rational.datacollection.model.utils.CrytographerUtil;
import com.ibm.rational.datacollection.service.IDataCollectionService;
import com.ibm.rational.datacollection.service.internal.rest.JobResource;
import com.ibm.rational.datacollection.service.internal.rest.MappingResource;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The data collection service. Its resource mappings takes data collection mappings, its resource
 * jobs runs their map groups into the warehouse database (dcc.jdbc.location); at
 * activation it reads the mapping of the setting dcc.mapping.file, if any (a path relative to the
 * data directory).
 */
public class DataCollectionRestService extends AbstractDataCollectionService implements IDataCollectionService {

	@Override
	protected void activate() {
		CrytographerUtil.setKey(getStringConfigProperty("dcc.encryption.key")); //$NON-NLS-1$
		registerResource("mappings", new MappingResource(this)); //$NON-NLS-1$
		registerResource("jobs", new JobResource(this)); //$NON-NLS-1$
		String mappingFile = getStringConfigProperty("dcc.mapping.file"); //$NON-NLS-1$
		// A missing or blank setting reads no mapping. Spaces around the path are ignored.
		if (mappingFile != null && mappingFile.trim().length() > 0) {
			File file = new File(mappingFile.trim());
			if (!file.isAbsolute()) {
				// A relative path such as mapping.ttl is resolved against the repository data
				// directory.
				file = new File(RepositoryServiceProperties.getDataDirectory(), mappingFile.trim());
			}
			try (InputStream in = new FileInputStream(file)) {
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// The file's URI is the base for relative IRIs. The syntax follows the file
				// extension, with RDF/XML as the default.
				loadMapping(new StringReader(text), file.toURI().toString(), getLanguage(file.getName()));
			} catch (IOException | ModelException | RuntimeException e) {
				getLog().error("The mapping " + file + " could not be read: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Reads a mapping and makes its map groups the ones in use, in place of the earlier ones.
	 *
	 * @param language the Jena name of the RDF syntax: TURTLE, N-TRIPLE or RDF/XML
	 */
	public synchronized void loadMapping(Reader reader, String base, String language) throws ModelException {
		// Synchronized, so a load at activation and one from POST /mappings run one after the
		// other.
		Model model = ModelFactory.createDefaultModel();
		model.read(reader, base, language);
		MappingParser.parseRDFToMapGroupMap(model, getDBType());
	}

	/**
	 * The database whose SQL variants the mappings use: the setting dcc.db.vendor.
	 */
	public DBType getDBType() {
		// Throws if dcc.db.vendor is unset or is not a DBType name. Case and surrounding spaces
		// are ignored, e.g. " derby " gives DERBY.
		return DBType.valueOf(getStringConfigProperty("dcc.db.vendor").trim().toUpperCase(Locale.ENGLISH)); //$NON-NLS-1$
	}

	/**
	 * The JDBC location of the warehouse database, the setting dcc.jdbc.location; a Derby
	 * database's path is relative to the data directory.
	 */
	public String getWarehouseLocation() {
		String location = getStringConfigProperty("dcc.jdbc.location").trim(); //$NON-NLS-1$
		// Anything from the first ';' on is kept as is. For example, db;create=true with data
		// directory /d gives /d/db;create=true.
		int end = location.indexOf(';') < 0 ? location.length() : location.indexOf(';');
		String path = location.substring(0, end);
		// Only a bare relative path with no ':' is moved under the data directory; any other
		// location is returned unchanged.
		if (getDBType() == DBType.DERBY && !path.contains(":") && !new File(path).isAbsolute()) { //$NON-NLS-1$
			return new File(RepositoryServiceProperties.getDataDirectory(), path).getPath() + location.substring(end);
		}
		return location;
	}

	/**
	 * The RDF syntax of a media type or file name: Turtle, N-Triples, else RDF/XML.
	 */
	public static String getLanguage(String typeOrName) {
		// Null gives RDF/XML. Media types match by substring (text/turtle) and names by extension
		// (a.nt).
		String text = typeOrName == null ? "" : typeOrName.toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
		if (text.contains("turtle") || text.endsWith(".ttl")) { //$NON-NLS-1$ //$NON-NLS-2$
			return "TURTLE"; //$NON-NLS-1$
		} else if (text.contains("n-triples") || text.endsWith(".nt")) { //$NON-NLS-1$ //$NON-NLS-2$
			return "N-TRIPLE"; //$NON-NLS-1$
		}
		return "RDF/XML"; //$NON-NLS-1$
	}
}
