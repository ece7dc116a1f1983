package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMarshaller;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.util.ItemURLRewriter;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.eclipse.emf.ecore.EClass;

/**
 * The base of the mediator services: the item type a service stores, the connection's row
 * receiver its writes go to, and the plumbing of its queries.
 */
public abstract class BaseMediatorService implements IMigrationMediatorService {

	/**
	 * The serialization of item states.
	 */
	protected static final EObjectMarshaller eObjectMarshaller = new EObjectMarshaller();

	/**
	 * The character encoding of serialized item states.
	 */
	protected static final String UTF8 = "UTF-8"; //$NON-NLS-1$

	private static final Log log = JazzLog.getLog(BaseMediatorService.class);

	protected final MediatorDependencies dependencies;

	/**
	 * The item class of the items the service stores.
	 */
	protected final EClass itemClass;

	protected final IItemType itemType;

	protected final boolean isSimpleItem;

	/**
	 * Whether the items are unmanaged: they have states but no current state.
	 */
	protected final boolean isVersionable;

	/**
	 * @throws IllegalArgumentException if the class is not a concrete item class
	 */
	protected BaseMediatorService(MediatorDependencies dependencies, EClass clazz) {
		this.dependencies = dependencies;
		this.itemClass = clazz;
		this.itemType = ItemUtil.itemTypeFor(clazz);
		// A class that maps to no item type is refused here, before any field depends on it.
		if (itemType == null) {
			throw new IllegalArgumentException(NLS.bind("{0} is not an item class", clazz.getName())); //$NON-NLS-1$
		}
		RepositoryPackage p = RepositoryPackage.eINSTANCE;
		this.isSimpleItem = p.getSimpleItem().isSuperTypeOf(clazz);
		this.isVersionable = p.getUnmanagedItem().isSuperTypeOf(clazz);
	}

	public MediatorDependencies getDependencies() {
		return dependencies;
	}

	protected RepositoryQueryRewriter getQueryRewriter() {
		return dependencies.getQueryRewriter();
	}

	/**
	 * @return the URL mapping service, or null if the server runs none
	 */
	protected IJPIMappingService getJPIMappingService() {
		return dependencies.getJPIMappingService();
	}

	protected IRowReceiver getRowReciever(Connection conn) {
		return IRowReceiver.Locator.getRowReceiver(conn, dependencies);
	}

	/**
	 * @return the number the item type is stored under
	 */
	protected int getItemTypeDbIdInt(Connection conn) {
		return ItemTypesToDBIDs.INSTANCE.getDBID(itemType);
	}

	protected Integer getItemTypeDbId(Connection conn) {
		return Integer.valueOf(getItemTypeDbIdInt(conn));
	}

	/**
	 * Prepares a query and sets its parameters, strings as strings and the others as objects.
	 */
	protected PreparedStatement prepareQuery(Connection conn, String query, Object[] parameters) throws InternalRepositoryException {
		PreparedStatement ps;
		try {
			ps = conn.prepareStatement(query);
		} catch (SQLException e) {
			// Nothing has been opened yet, so there is nothing to close.
			throw new InternalRepositoryException(NLS.bind("Failed to prepare the query: {0}", query), e); //$NON-NLS-1$
		}
		try {
			// JDBC parameters count from 1, so parameters[i] goes to position i + 1.
			for (int i = 0; i < parameters.length; i++) {
				Object value = parameters[i];
				// A null is bound through setString, which gives a NULL of a string type; a plain
				// setObject(null) fails on some drivers.
				if (value == null || value instanceof String) {
					ps.setString(i + 1, (String) value);
				} else {
					ps.setObject(i + 1, value);
				}
			}
		} catch (SQLException e) {
			// The statement is closed before throwing so it is not leaked. On success the caller
			// owns it and must close it.
			closePreparedStatement(ps);
			throw new InternalRepositoryException(NLS.bind("Failed to set the parameters of the query: {0}", query), e); //$NON-NLS-1$
		}
		return ps;
	}

	protected static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// A failure to close is only logged, so these calls never throw and can run in a
				// finally block without hiding the first error.
				log.debug(e.getMessage(), e);
			}
		}
	}

	protected static void closePreparedStatement(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				log.debug(e.getMessage(), e);
			}
		}
	}

	/**
	 * A dirty read is only used outside a transaction (in auto-commit): changing the isolation in
	 * a transaction would end it.
	 */
	protected static boolean canEnterDirtyReadMode(IDbProvider provider, Connection conn) {
		try {
			// Also false when the connection already reads uncommitted, and when the check itself
			// fails.
			return conn.getAutoCommit() && conn.getTransactionIsolation() != provider.readUncommitted();
		} catch (SQLException e) {
			log.debug(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * @return whether the connection reads uncommitted data now
	 */
	protected static boolean startDirtyRead(IDbProvider provider, Connection conn) {
		try {
			// When this returns true, the caller must call endDirtyRead afterwards.
			conn.setTransactionIsolation(provider.readUncommitted());
			return true;
		} catch (SQLException e) {
			log.debug(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Sets the connection back to reading committed data.
	 */
	protected static void endDirtyRead(IDbProvider provider, Connection conn) {
		try {
			// Sets read committed, whatever the isolation was before the dirty read.
			conn.setTransactionIsolation(provider.readCommitted());
		} catch (SQLException e) {
			// The failure is only logged, so the connection may still read uncommitted data.
			log.warn("Failed to end a dirty read", e); //$NON-NLS-1$
		}
	}

	/**
	 * Rewrites the mapped URLs of a fetched item back into URLs, if there are mappings.
	 */
	protected void rewriteItem(Item item, IJPIMappingService mappingService) throws InternalRepositoryException {
		// With no mapping service, the item is left as fetched.
		if (mappingService == null) {
			return;
		}
		try {
			if (mappingService.hasMappings()) {
				ItemURLRewriter.rewriteItemOnFetch(item, mappingService);
			}
		} catch (InternalRepositoryException e) {
			// Already the declared type, so it passes on without being wrapped again.
			throw e;
		} catch (TeamRepositoryException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to rewrite the URLs of {0}", item), e); //$NON-NLS-1$
		}
	}
}
