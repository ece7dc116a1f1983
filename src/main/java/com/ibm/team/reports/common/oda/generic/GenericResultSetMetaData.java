package com.ibm.team.reports.common.oda.generic;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;

import java.util.List;

import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * The columns of a data set: its fields, numbered from 1. A column's name is its field's
 * qualified name and its type the field kind's ordinal plus one.
 */
public class GenericResultSetMetaData implements IResultSetMetaData {

	private final List<IFieldDescriptor> fields;

	public GenericResultSetMetaData(List<IFieldDescriptor> fields) {
		this.fields = fields;
	}

	private IFieldDescriptor field(int index) throws OdaException {
		// Columns are numbered from 1, as in the result set.
		if (index < 1 || index > fields.size()) {
			throw new OdaException("No column " + index); //$NON-NLS-1$
		}
		return fields.get(index - 1);
	}

	public int getColumnCount() {
		return fields.size();
	}

	public String getColumnName(int index) throws OdaException {
		return field(index).getQualifiedName();
	}

	public String getColumnLabel(int index) throws OdaException {
		return getColumnName(index);
	}

	public int getColumnType(int index) throws OdaException {
		// Plus one so that no type is 0: the first field kind gives 1. Reordering the kinds
		// changes every type.
		return field(index).getFieldKind().ordinal() + 1;
	}

	public String getColumnTypeName(int index) throws OdaException {
		return field(index).getFieldKind().name();
	}

	/**
	 * The flags of the column's field.
	 */
	public int getFieldFlags(int index) throws OdaException {
		return field(index).getFlags();
	}

	public int getColumnDisplayLength(int index) {
		// -1 for an unknown length, which is also used for precision and scale.
		return -1;
	}

	public int getPrecision(int index) {
		return -1;
	}

	public int getScale(int index) {
		return -1;
	}

	public int isNullable(int index) {
		return columnNullableUnknown;
	}

	/**
	 * The number of the column of the name, or 0.
	 */
	int findColumn(String name) {
		for (int i = 0; i < fields.size(); i++) {
			// Names match ignoring case, and the first match wins when two fields share a name.
			if (fields.get(i).getQualifiedName().equalsIgnoreCase(name)) {
				return i + 1;
			}
		}
		return 0;
	}
}
