package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.IRow;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * The rows that keep the tables of an item class up to date: the row of a state with the rows of
 * its many-valued features, and the delete of all rows of an item.
 */
public final class QueryTableRows {

	private QueryTableRows() {
	}

	/**
	 * @return the inserts of the rows of the state: its row in the item table, then the rows of
	 *         its many-valued features
	 */
	public static List<IRow> insertRows(ItemTableMap map, Item state) {
		List<IRow> rows = new ArrayList<IRow>();
		List<ColumnMap> columns = new ArrayList<ColumnMap>();
		List<Object> values = new ArrayList<Object>();
		List<Object[]> children = new ArrayList<Object[]>();
		// One walk of the state fills the item row's columns and values in step and gathers
		// non-empty many-valued features.
		collect(map.getFeatureMaps(), (EObject) state, columns, values, children);
		rows.add(new ValuesRow(map, state, columns, values, true));
		for (Object[] child : children) {
			// child[0] is the feature's map and child[1] a copy of its values.
			MultivaluedFeatureMap many = (MultivaluedFeatureMap) child[0];
			List<?> elements = (List<?>) child[1];
			ChildTableMap childMap = many.getChildTableMap();
			for (int position = 0; position < elements.size(); position++) {
				Object element = elements.get(position);
				List<ColumnMap> childColumns = new ArrayList<ColumnMap>();
				List<Object> childValues = new ArrayList<Object>();
				// A helper's features give the columns; children is null because child tables hold
				// no many-valued features of their own.
				if (childMap.hasHelperValues()) {
					collect(childMap.getFeatureMaps(), (EObject) element, childColumns, childValues, null);
				} else {
					// A plain value has exactly one column, the value column at index 0.
					childColumns.add(childMap.getFeatureMaps().get(0).getColumn());
					childValues.add(element);
				}
				// The position goes first, after the parent ids; positions count from 0 in list
				// order.
				childColumns.add(0, childMap.getPositionColumn());
				childValues.add(0, Integer.valueOf(position));
				rows.add(new ValuesRow(childMap, state, childColumns, childValues, false));
			}
		}
		return rows;
	}

	/**
	 * @return the deletes of every row of the item, in its child tables and its item table
	 */
	public static List<IRow> deleteRows(ItemTableMap map, IItemHandle handle) {
		List<IRow> rows = new ArrayList<IRow>();
		// The child table deletes come before the delete of the item table rows.
		addChildDeletes(map.getFeatureMaps(), handle, rows);
		rows.add(new DeleteRow(map.getStatementName(), ItemTableMap.ITEM_UUID, handle));
		return rows;
	}

	private static void addChildDeletes(List<FeatureMap> maps, IItemHandle handle, List<IRow> rows) {
		for (FeatureMap map : maps) {
			if (map instanceof MultivaluedFeatureMap) {
				rows.add(new DeleteRow(((MultivaluedFeatureMap) map).getChildTableMap().getStatementName(), ChildTableMap.PARENT_KEY, handle));
			} else {
				// Inlined helpers may have many-valued features, whose child tables are keyed by
				// the same item.
				addChildDeletes(map.getFeatureMaps(), handle, rows);
			}
		}
	}

	/**
	 * Collects the columns and values of the features of the object (null for no object), and the
	 * many-valued features with their values.
	 */
	private static void collect(List<FeatureMap> maps, EObject object, List<ColumnMap> columns, List<Object> values, List<Object[]> children) {
		for (FeatureMap map : maps) {
			if (map instanceof MultivaluedFeatureMap) {
				// An absent helper still adds NULL columns, so columns and values stay aligned
				// with the statement; an empty list adds no child rows.
				if (children != null && object != null) {
					List<?> elements = (List<?>) object.eGet(map.getFeature());
					if (!elements.isEmpty()) {
						// Copied so later changes to the object do not alter the rows.
						children.add(new Object[] { map, new ArrayList<Object>(elements) });
					}
				}
			} else if (map.getColumn() != null) {
				columns.add(map.getColumn());
				values.add(map.columnValue(object));
			} else {
				EObject helper = object == null ? null : (EObject) object.eGet(map.getFeature());
				collect(map.getFeatureMaps(), helper, columns, values, children);
			}
		}
	}

	/**
	 * The insert of a row: the ids of the item (in an item table) or of its owner (in a child
	 * table), then the values.
	 */
	private static class ValuesRow implements IRow {

		private final String statement;
		private final IItemHandle state;
		private final List<ColumnMap> columns;
		private final List<Object> values;

		/**
		 * The lists are kept, not copied; the caller must not change them after this.
		 */
		ValuesRow(TableMap table, Item state, List<ColumnMap> columns, List<Object> values, boolean itemTable) {
			this.state = state.getStateHandle();
			this.columns = columns;
			this.values = values;
			StringBuilder sb = new StringBuilder("Insert Into ").append(table.getStatementName()).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
			if (itemTable) {
				sb.append('{').append(ItemTableMap.ITEM_UUID).append("}, {").append(ItemTableMap.STATE_UUID).append('}'); //$NON-NLS-1$
			} else {
				sb.append('{').append(ChildTableMap.PARENT_KEY).append("}, {").append(ChildTableMap.PARENT_STATE).append('}'); //$NON-NLS-1$
			}
			for (ColumnMap column : columns) {
				sb.append(", {").append(column.getDbName()).append('}'); //$NON-NLS-1$
			}
			// Two parameters for the ids, then one per column, so column i binds at parameter i +
			// 3.
			sb.append(") Values (?, ?"); //$NON-NLS-1$
			for (int i = 0; i < columns.size(); i++) {
				sb.append(", ?"); //$NON-NLS-1$
			}
			this.statement = sb.append(')').toString();
		}

		public String getStatement() {
			return statement;
		}

		public void setParameters(PreparedStatement ps, IDbProvider provider) throws SQLException {
			// In a child table these fill PARENT_KEY and PARENT_STATE.
			ps.setString(1, state.getItemId().getUuidValue());
			ps.setString(2, state.getStateId().getUuidValue());
			for (int i = 0; i < columns.size(); i++) {
				columns.get(i).setValue(ps, i + 3, values.get(i), provider);
			}
		}

		public IItemHandle getItemHandle() {
			return state;
		}
	}

	private static class DeleteRow implements IRow {

		private final String statement;
		private final IItemHandle handle;

		DeleteRow(String table, String keyColumn, IItemHandle handle) {
			// Keyed by item id only, so it removes the rows of every state of the item.
			this.statement = "Delete From " + table + " Where {" + keyColumn + "} = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.handle = handle;
		}

		public String getStatement() {
			return statement;
		}

		public void setParameters(PreparedStatement ps, IDbProvider provider) throws SQLException {
			ps.setString(1, handle.getItemId().getUuidValue());
		}

		public IItemHandle getItemHandle() {
			return handle;
		}
	}
}
