package com.ibm.team.reports.common.oda.generic;

import com.ibm.icu.util.ULocale;

import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * A connection of the reports' data source: makes the queries of the data set types, whose ids
 * are the names of {@link DataSetType}. The data is read only: commit and rollback do nothing.
 */
public abstract class GenericConnection implements IConnection {

	private boolean open;
	private Object appContext;
	private ULocale locale;

	public void open(Properties properties) throws OdaException {
		// The properties are ignored; opening only sets the flag that newQuery checks.
		open = true;
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}

	public void setAppContext(Object context) {
		this.appContext = context;
	}

	public Object getAppContext() {
		return appContext;
	}

	public void setLocale(ULocale locale) {
		this.locale = locale;
	}

	public ULocale getLocale() {
		// Null until setLocale is called.
		return locale;
	}

	public IQuery newQuery(String dataSetType) throws OdaException {
		if (!open) {
			throw new OdaException("The connection is not open"); //$NON-NLS-1$
		}
		try {
			// Ids are matched case-sensitively: NORMAL works, while normal fails with
			// OdaException. A null id throws NullPointerException, which is not caught here.
			return createQuery(DataSetType.valueOf(dataSetType));
		} catch (IllegalArgumentException e) {
			throw new OdaException("No data set type " + dataSetType); //$NON-NLS-1$
		}
	}

	/**
	 * A new query of a data set of the type.
	 */
	public abstract IQuery createQuery(DataSetType dataSetType) throws OdaException;

	public IDataSetMetaData getMetaData(String dataSetType) {
		throw new UnsupportedOperationException();
	}

	/**
	 * No limit.
	 */
	public int getMaxQueries() {
		return 0;
	}

	public void commit() {
	}

	public void rollback() {
	}
}
