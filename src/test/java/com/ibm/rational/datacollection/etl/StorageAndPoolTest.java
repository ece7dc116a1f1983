/*
 * Tests three ETL pieces: a one-slot DataStorage between producers and consumers, the static
 * ConnectionPool's size limit, and the enumorvalue local transform's choice between two column
 * values. Each test builds its own inputs. The pool test shares the pool's class-level state with
 * every other user, so it returns every connection it opened.
 */
package com.ibm.rational.datacollection.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The storage between fetchers and consumers, the limit of the ETL's connection pool, and the
 * enumorvalue transform's choice.
 */
public class StorageAndPoolTest {

	@Test
	public void storageEndsAfterItsItemsAndTimesOutWhenFull() throws Exception {
		// The capacity is 1, so after "a" is stored, the offer of "b" must wait 50 ms and then
		// return false.
		DataStorage<String> storage = new DataStorage<String>(1);
		assertTrue(storage.offer("a", 1, TimeUnit.MILLISECONDS)); //$NON-NLS-1$
		assertFalse(storage.offer("b", 50, TimeUnit.MILLISECONDS)); //$NON-NLS-1$
		// Marking the end does not drop queued items. take first returns "a" and then returns null
		// to signal the end.
		storage.markEnd();
		assertEquals("a", storage.take()); //$NON-NLS-1$
		assertNull(storage.take());
		// reset clears the end mark so the same storage accepts and hands out items again.
		storage.reset();
		assertTrue(storage.offer("c", 1, TimeUnit.MILLISECONDS)); //$NON-NLS-1$
		assertEquals("c", storage.take()); //$NON-NLS-1$
	}

	@Test
	public void poolRefusesConnectionsPastItsLimit() throws Exception {
		List<Connection> connections = new ArrayList<Connection>();
		try {
			// The loop stops when isFull reports true, and that count includes connections the
			// pool already held. That is why the test checks only an upper bound against the
			// default size.
			while (!ConnectionPool.isFull()) {
				connections.add(ConnectionPool.createConnection(DBType.DERBY, "memory:pool;create=true", false, null)); //$NON-NLS-1$
			}
			assertTrue(connections.size() <= ETLConstants.DEFAULT_ETL_JDBCCONNECTION_SIZE);
			try {
				// The seven-argument overload is refused with this exact message while the pool is
				// full.
				ConnectionPool.createConnection(DBType.DERBY, "memory:pool", null, null, false, true, null); //$NON-NLS-1$
				fail();
			} catch (ETLException e) {
				assertEquals("The connection pool is full.", e.getMessage()); //$NON-NLS-1$
			}
			// Closing one connection frees a slot, so the next create succeeds, and that
			// connection reports autocommit on.
			ConnectionPool.closeConection(connections.remove(0));
			Connection again = ConnectionPool.createConnection(DBType.DERBY, "memory:pool", null, null, false, true, null); //$NON-NLS-1$
			connections.add(again);
			assertTrue(again.getAutoCommit());
		} finally {
			for (Connection connection : connections) {
				ConnectionPool.closeConection(connection);
			}
		}
	}

	@Test
	public void enumOrValueTakesTheThirdValueUnlessTheFlagIsTrue() throws Exception {
		ResourceGroup rg = new ResourceGroup("RG", true, false, null, RGType.DB, DBType.DERBY, null, "memory:x", null, null, null, null); //$NON-NLS-1$ //$NON-NLS-2$
		List<Object> referObjs = new ArrayList<Object>();
		Map<String, InColumn> row = new HashMap<String, InColumn>();
		// Each name becomes a Predicate in the order FLAG, ENUM, VALUE, plus a column holding its
		// lowercase name. So ENUM holds "enum" and VALUE holds "value".
		for (String name : new String[] { "FLAG", "ENUM", "VALUE" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			referObjs.add(new Predicate(null, null, name, name));
			InColumn column = new InColumn();
			column.setValue(name.toLowerCase());
			row.put(name, column);
		}
		// FLAG "true" selects the second referred value ("enum"). The empty string at the next
		// step selects the third ("value").
		row.get("FLAG").setValue("true"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("enum", ETLExecutionUtil.getLocalTransformValue("enumorvalue", row, null, referObjs, rg, null, null, null, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
		row.get("FLAG").setValue(""); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("value", ETLExecutionUtil.getLocalTransformValue("enumorvalue", row, null, referObjs, rg, null, null, null, null, null)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
