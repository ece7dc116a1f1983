package com.ibm.team.datawarehouse.common;

/**
 * A table whose rows the data warehouse service gives (IInternalDataWarehouseService.fetchData)
 * from the rows it holds, instead of a database table or the repository's items.
 */
public interface IDataDescriptor extends ITableDescriptor {

	/**
	 * The table's rows: one value for each of its fields, in their order; a change to the list
	 * changes the table.
	 */
	java.util.List<Object[]> getRows();
}
