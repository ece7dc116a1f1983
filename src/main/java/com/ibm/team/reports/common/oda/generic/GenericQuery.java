package com.ibm.team.reports.common.oda.generic;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.reports.common.internal.dto.FilterDTO;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.SortSpec;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;

/**
 * A data set over a table of a snapshot, as its host sets it up. Properties: fact (the table's
 * name), selectedFields, parameterFields and filterFields (qualified field names separated by
 * commas), filter (the filter text of an ADVANCED data set, see {@link Filter}), from and to (the
 * time range, as Timestamp.valueOf reads it), resultSetSize and resultSetPosition (how many rows
 * from which one; a negative size: the last rows). The values of the parameter fields are the
 * input parameters by position (1 for the first parameter field of the table and the tables it
 * refers to, in their order), those of the filter's parameters the input parameters by name.
 */
public abstract class GenericQuery implements IQuery {

	private final GenericConnection connection;
	private final DataSetType dataSetType;
	private final ISnapshotDescriptor snapshotDescriptor;
	private ITableDescriptor tableDescriptor;
	private List<String> selectedFields = new ArrayList<String>();
	private List<String> parameterFields = new ArrayList<String>();
	private Set<String> filterFields = new HashSet<String>();
	private FilterDTO filter;
	private Timestamp fromTime;
	private Timestamp toTime;
	/**
	 * By default every row from the first: size Integer.MAX_VALUE, position 0.
	 */
	private int resultSetSize = Integer.MAX_VALUE;
	private int resultSetPosition = 0;
	/**
	 * Keyed by the 1-based ODA parameter position.
	 */
	private final Map<Integer, Object> mainParameterValues = new HashMap<Integer, Object>();
	private final Map<String, Object> filterParameterValues = new HashMap<String, Object>();
	/**
	 * 0 until setMaxRows is called; handed to the result set as given.
	 */
	private int maxRows;
	private Object appContext;
	private SortSpec sortSpec;
	private QuerySpecification specification;

	/**
	 * Nothing is checked here. With a null snapshot descriptor the fact property always fails.
	 */
	public GenericQuery(GenericConnection connection, DataSetType dataSetType, ISnapshotDescriptor snapshotDescriptor) throws OdaException {
		this.connection = connection;
		this.dataSetType = dataSetType;
		this.snapshotDescriptor = snapshotDescriptor;
	}

	/**
	 * The rows of the data set, each with the values of the columns of {@link #getMetaData()}; null
	 * for none.
	 */
	protected abstract List<Object[]> getValues() throws TeamRepositoryException;

	public GenericConnection getConnection() {
		return connection;
	}

	public DataSetType getDataSetType() {
		return dataSetType;
	}

	public ISnapshotDescriptor getSnapshotDescriptor() {
		return snapshotDescriptor;
	}

	public ITableDescriptor getTableDescriptor() {
		return tableDescriptor;
	}

	/**
	 * The live list until setProperty replaces it; changes to it change the columns of
	 * getMetaData.
	 */
	public List<String> getSelectedFields() {
		return selectedFields;
	}

	public List<String> getParameterFields() {
		return parameterFields;
	}

	/**
	 * The filter fields' qualified names, in lower case.
	 */
	public Set<String> getFilterFields() {
		return filterFields;
	}

	public FilterDTO getFilter() {
		return filter;
	}

	public Timestamp getFromTime() {
		return fromTime;
	}

	public Timestamp getToTime() {
		return toTime;
	}

	public int getResultSetSize() {
		return resultSetSize;
	}

	public int getResultSetPosition() {
		return resultSetPosition;
	}

	/**
	 * The values of the parameter fields, in their order; null where none was given.
	 */
	public Object[] getMainParameterValues() {
		// The array is as long as the larger of the parameter field count and the highest index
		// set. With two parameter fields and setObject(4, x), it has four entries: x last, the
		// rest null.
		int count = 0;
		if (tableDescriptor != null) {
			List<IFieldDescriptor> fields = new ArrayList<IFieldDescriptor>();
			collectFields(tableDescriptor, DataSetType.PARAMETER, fields);
			count = fields.size();
		}
		for (Integer index : mainParameterValues.keySet()) {
			count = Math.max(count, index.intValue());
		}
		Object[] values = new Object[count];
		for (Map.Entry<Integer, Object> entry : mainParameterValues.entrySet()) {
			// An index below 1 given to setObject throws ArrayIndexOutOfBoundsException here.
			values[entry.getKey().intValue() - 1] = entry.getValue();
		}
		return values;
	}

	public Map<String, Object> getFilterParameterValues() {
		return filterParameterValues;
	}

	public boolean isSelectedField(IFieldDescriptor field, List<String> selectedFields) {
		// Matched by exact qualified name, case included, unlike the lower-cased filter fields.
		return selectedFields != null && selectedFields.contains(field.getQualifiedName());
	}

	public boolean isParameterField(DataSetType dataSetType, IFieldDescriptor field, List<String> parameterFields) {
		return parameterFields != null && parameterFields.contains(field.getQualifiedName());
	}

	/**
	 * The fields of the table and of the tables it refers to, in their order, that are columns of
	 * a data set of the type (the selected fields, or for PARAMETER the parameter fields).
	 */
	private void collectFields(ITableDescriptor table, DataSetType type, List<IFieldDescriptor> fields) {
		for (IFieldDescriptor field : table.getPublicFieldDescriptors()) {
			// A reference field is never a column itself. The table it refers to is walked in its
			// place, depth first, so the referred fields come at the reference's position.
			if (field.getReference() != null) {
				collectFields(field.getReference(), type, fields);
			} else if (type == DataSetType.PARAMETER ? isParameterField(type, field, parameterFields) : isSelectedField(field, selectedFields)) {
				fields.add(field);
			}
		}
	}

	private static List<String> names(String value) {
		List<String> names = new ArrayList<String>();
		// Items are trimmed and empty ones dropped: " a, ,b " gives a and b. The value must not be
		// null.
		for (String name : value.split(",")) { //$NON-NLS-1$
			if (!name.trim().isEmpty()) {
				names.add(name.trim());
			}
		}
		return names;
	}

	public void setProperty(String name, String value) throws OdaException {
		try {
			if (name.equals("fact")) { //$NON-NLS-1$
				// An unknown table, or no snapshot, fails at once with OdaException, which the
				// catches below let through unchanged.
				tableDescriptor = snapshotDescriptor == null ? null : snapshotDescriptor.getTableDescriptor(value);
				if (tableDescriptor == null) {
					throw new OdaException("No table " + value); //$NON-NLS-1$
				}
			} else if (name.equals("selectedFields")) { //$NON-NLS-1$
				selectedFields = names(value);
			} else if (name.equals("parameterFields")) { //$NON-NLS-1$
				parameterFields = names(value);
			} else if (name.equals("filterFields")) { //$NON-NLS-1$
				// Lower-cased to match the field names Filter produces.
				filterFields = new HashSet<String>(names(value.toLowerCase(Locale.ENGLISH)));
			} else if (name.equals("filter")) { //$NON-NLS-1$
				// Null clears the filter; empty or blank text also gives no filter.
				filter = value == null ? null : Filter.parse(value);
			} else if (name.equals("from")) { //$NON-NLS-1$
				// Timestamp.valueOf wants yyyy-mm-dd hh:mm:ss with optional fractions; anything
				// else throws IllegalArgumentException, which becomes an OdaException below. Empty
				// or null clears the bound.
				fromTime = value == null || value.isEmpty() ? null : Timestamp.valueOf(value);
			} else if (name.equals("to")) { //$NON-NLS-1$
				toTime = value == null || value.isEmpty() ? null : Timestamp.valueOf(value);
			} else if (name.equals("resultSetSize")) { //$NON-NLS-1$
				// A malformed number throws NumberFormatException, an IllegalArgumentException, so
				// it is caught too.
				resultSetSize = Integer.parseInt(value);
			} else if (name.equals("resultSetPosition")) { //$NON-NLS-1$
				resultSetPosition = Integer.parseInt(value);
			} else {
				throw new OdaException("No property " + name); //$NON-NLS-1$
			}
		} catch (ParseException e) {
			// The cause is kept so callers can reach the original failure.
			throw (OdaException) new OdaException(e.getMessage()).initCause(e);
		} catch (IllegalArgumentException e) {
			throw (OdaException) new OdaException(e.getMessage()).initCause(e);
		}
	}

	public IResultSetMetaData getMetaData() throws OdaException {
		List<IFieldDescriptor> fields = new ArrayList<IFieldDescriptor>();
		if (tableDescriptor != null) {
			// ADVANCED data sets have the columns of NORMAL ones; the filter does not change them.
			collectFields(tableDescriptor, dataSetType == DataSetType.PARAMETER ? DataSetType.PARAMETER : DataSetType.NORMAL, fields);
		}
		return new GenericResultSetMetaData(fields);
	}

	/**
	 * The rows of {@link #getValues()}; its failure is the cause of the OdaException.
	 */
	public IResultSet executeQuery() throws OdaException {
		// The cast holds only while getMetaData returns GenericResultSetMetaData; a subclass
		// overriding it must keep that type.
		GenericResultSetMetaData metaData = (GenericResultSetMetaData) getMetaData();
		try {
			GenericResultSet resultSet = new GenericResultSet(getValues(), metaData);
			resultSet.setMaxRows(maxRows);
			return resultSet;
		} catch (TeamRepositoryException e) {
			throw (OdaException) new OdaException(e.getMessage()).initCause(e);
		}
	}

	/**
	 * The text is ignored: the properties define the data set.
	 */
	public void prepare(String queryText) {
	}

	public void setAppContext(Object context) {
		this.appContext = context;
	}

	public Object getAppContext() {
		return appContext;
	}

	public void close() {
	}

	public void setMaxRows(int max) {
		maxRows = max;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void clearInParameters() {
		// Named and positional values are cleared together.
		mainParameterValues.clear();
		filterParameterValues.clear();
	}

	public void setObject(int index, Object value) {
		mainParameterValues.put(Integer.valueOf(index), value);
	}

	public void setObject(String name, Object value) {
		filterParameterValues.put(name, value);
	}

	public void setInt(String name, int value) {
		setObject(name, Integer.valueOf(value));
	}

	public void setInt(int index, int value) {
		setObject(index, Integer.valueOf(value));
	}

	public void setDouble(String name, double value) {
		setObject(name, Double.valueOf(value));
	}

	public void setDouble(int index, double value) {
		setObject(index, Double.valueOf(value));
	}

	public void setBigDecimal(String name, BigDecimal value) {
		setObject(name, value);
	}

	public void setBigDecimal(int index, BigDecimal value) {
		setObject(index, value);
	}

	public void setString(String name, String value) {
		setObject(name, value);
	}

	public void setString(int index, String value) {
		setObject(index, value);
	}

	public void setDate(String name, Date value) {
		setObject(name, value);
	}

	/**
	 * Positional dates and times are stored as Timestamps of the same millisecond, while the named
	 * setters keep the type given.
	 */
	public void setDate(int index, Date value) {
		setObject(index, value == null ? null : new Timestamp(value.getTime()));
	}

	public void setTime(String name, Time value) {
		setObject(name, value);
	}

	public void setTime(int index, Time value) {
		setObject(index, value == null ? null : new Timestamp(value.getTime()));
	}

	public void setTimestamp(String name, Timestamp value) {
		setObject(name, value);
	}

	public void setTimestamp(int index, Timestamp value) {
		setObject(index, value);
	}

	public void setBoolean(String name, boolean value) {
		setObject(name, Boolean.valueOf(value));
	}

	public void setBoolean(int index, boolean value) {
		setObject(index, Boolean.valueOf(value));
	}

	public void setNull(String name) {
		setObject(name, null);
	}

	public void setNull(int index) {
		setObject(index, null);
	}

	/**
	 * The position of the parameter field of the name, or 0.
	 */
	public int findInParameter(String name) {
		// The name is matched exactly against the parameter fields' qualified names. The position
		// is 1-based, the same as setObject(int, Object) uses, and 0 also comes back when no table
		// is set.
		List<IFieldDescriptor> fields = new ArrayList<IFieldDescriptor>();
		if (tableDescriptor != null) {
			collectFields(tableDescriptor, DataSetType.PARAMETER, fields);
		}
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getQualifiedName().equals(name)) {
				return i + 1;
			}
		}
		return 0;
	}

	public IParameterMetaData getParameterMetaData() {
		throw new UnsupportedOperationException();
	}

	public void setSortSpec(SortSpec sortSpec) {
		this.sortSpec = sortSpec;
	}

	public SortSpec getSortSpec() {
		return sortSpec;
	}

	public void setSpecification(QuerySpecification specification) {
		this.specification = specification;
	}

	public QuerySpecification getSpecification() {
		return specification;
	}

	/**
	 * The query has no text of its own: its properties make it.
	 */
	public String getEffectiveQueryText() {
		// Example: [[a, b], [c], [x]]. The filter fields come from a HashSet, so their order can
		// vary.
		return Arrays.asList(selectedFields, parameterFields, filterFields).toString();
	}

	public void cancel() {
		throw new UnsupportedOperationException();
	}
}
