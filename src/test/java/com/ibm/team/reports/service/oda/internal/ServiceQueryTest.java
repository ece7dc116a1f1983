package com.ibm.team.reports.service.oda.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.OrderKind;
import com.ibm.team.datawarehouse.common.ProviderKind;
import com.ibm.team.datawarehouse.common.internal.DatawarehouseFactory;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService.ProviderType;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.oda.internal.nls.Messages;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.server.embedded.Launcher;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reports' ODA data source from the server's start, as a report engine calls it (driver,
 * connection, query, properties, parameters, result set): a repository table over the
 * contributors, and warehouse tables on the Derby warehouse of a snapshot contributed here.
 */
public class ServiceQueryTest {

	/**
	 * One server for all tests; start registers the snapshot and fills the warehouse once.
	 */
	private static final ServerFixture SERVER = new ServerFixture();

	private static final String SNAPSHOT = "ODA_TEST_SNAPSHOT";

	/** The tables: CONTRIBUTOR over the contributors, FACTS and EVENTS in the warehouse. */
	public static class Tables extends AbstractTableDescriptorFactory {
		@Override
		public void recreateTableDescriptors() {
			IItemDescriptor contributors = DatawarehouseFactory.eINSTANCE.createItemDescriptor();
			contributors.setName("CONTRIBUTOR");
			contributors.setProviderKind(ProviderKind.LOCAL);
			contributors.setItemType(IContributor.ITEM_TYPE);
			AstItemQueryModel model = (AstItemQueryModel) IContributor.ITEM_TYPE.getQueryModel();
			contributors.getPublicFieldDescriptors().add(field("itemId", null, FieldKind.UUID, AggregationKind.NONE, 0));
			contributors.getSelection().add(model.itemId());
			contributors.getPublicFieldDescriptors().add(field("userId", null, FieldKind.STRING, AggregationKind.NONE, 0));
			contributors.getSelection().add(model.getField("userId"));
			// This field selects itemId a second time, counted, so selecting it alone gives one
			// row holding the number of contributors.
			contributors.getPublicFieldDescriptors().add(field("contributors", null, FieldKind.INTEGER, AggregationKind.COUNT, 0));
			contributors.getSelection().add(model.itemId());
			getSnapshotDescriptor().getTableDescriptors().add(contributors);

			for (String name : new String[] { "FACTS", "EVENTS" }) {
				ITableDescriptor table = DatawarehouseFactory.eINSTANCE.createTableDescriptor();
				table.setName(name);
				table.setQualifiedDbName("RIODS." + name);
				table.setSnapshotName(SNAPSHOT);
				table.setProviderKind(ProviderKind.REMOTE);
				IFieldDescriptor nameField = field("name", "NAME", FieldKind.STRING, AggregationKind.NONE, 0);
				table.getPublicFieldDescriptors().add(nameField);
				table.getPublicFieldDescriptors().add(field("value", "VAL", FieldKind.INTEGER, AggregationKind.NONE, 0));
				// value, total and kind all read the VAL column. total sums it over the other
				// selected fields, so A's 1 and 4 give A:5, and kind reads it as an ENUM.
				table.getPublicFieldDescriptors().add(field("total", "VAL", FieldKind.INTEGER, AggregationKind.SUM, 0));
				table.getPublicFieldDescriptors().add(field("tags", "TAGS", FieldKind.STRING, AggregationKind.NONE, 0x20));
				table.getPublicFieldDescriptors().add(field("kind", "VAL", FieldKind.ENUM, AggregationKind.NONE, 0));
				// Rows come by name ascending, and the null name sorts after D.
				table.addOrderFieldDescriptor(nameField, OrderKind.ASCENDING);
				getSnapshotDescriptor().getTableDescriptors().add(table);
			}
		}

		private static IFieldDescriptor field(String name, String dbName, FieldKind kind, AggregationKind aggregation, int flags) {
			IFieldDescriptor field = DatawarehouseFactory.eINSTANCE.createFieldDescriptor();
			field.setName(name);
			field.setDbName(dbName);
			field.setFieldKind(kind);
			field.setAggregationKind(aggregation);
			field.setFlags(flags);
			return field;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		SERVER.start();
		// The snapshot is contributed to the extension registry at run time, with Tables as both
		// the local and the remote factory.
		String xml = "<?xml version=\"1.0\"?><plugin><extension id=\"oda\" point=\"com.ibm.team.datawarehouse.service.snapshotDescriptor\"><snapshot name=\"" + SNAPSHOT
				+ "\" factoryClass=\"" + Tables.class.getName() + "\" remoteFactoryClass=\"" + Tables.class.getName() + "\"/></extension></plugin>";
		// addContribution needs the registry's master token, which is read from Launcher's field
		// masterToken by reflection.
		Field token = Launcher.class.getDeclaredField("masterToken");
		token.setAccessible(true);
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new RegistryContributor("oda.test", "oda.test", null, null), false, "oda", null,
				token.get(null));
		// In FACTS the name A appears twice, with values 1 and 4; one row has a null name and
		// value 6; TAGS values are delimited by '|'. ETL_INFO stays empty until the caching test
		// adds a row.
		warehouse("CREATE TABLE RIODS.FACTS (NAME VARCHAR(20), VAL INT, TAGS VARCHAR(40))",
				"INSERT INTO RIODS.FACTS VALUES ('A', 1, '|x|y|'), ('B', 2, '|y|'), ('C', 3, NULL), ('A', 4, '|x|'), ('D', 5, '|z|'), (NULL, 6, NULL)",
				"CREATE TABLE RIODS.EVENTS (NAME VARCHAR(20), VAL INT, TAGS VARCHAR(40))", "INSERT INTO RIODS.EVENTS VALUES ('E', 1, NULL)",
				"CREATE TABLE RICONFIG.ETL_INFO (DATASOURCE_ID VARCHAR(64), END_DATETIME TIMESTAMP)");
	}

	@AfterClass
	public static void stop() throws Exception {
		SERVER.stop();
	}

	private static void warehouse(String... statements) throws TeamRepositoryException {
		ServerFixture.service(IInternalDataWarehouseService.class).getTransactionRunner(ProviderType.remote).read(connection -> {
			try (Statement statement = connection.createStatement()) {
				for (String sql : statements) {
					statement.executeUpdate(sql);
				}
			} catch (java.sql.SQLException e) {
				// The SQLException is wrapped so that it leaves the callback as a
				// TeamRepositoryException.
				throw new TeamRepositoryException(e);
			}
			return null;
		});
	}

	/** A query of the data set type over the table, as a report engine makes it. */
	private static IQuery query(String dataSetType, String table) throws Exception {
		IDriver driver = new ServiceDriver();
		IConnection connection = driver.getConnection("com.ibm.team.reports.oda");
		Properties properties = new Properties();
		properties.setProperty("snapshot", SNAPSHOT);
		connection.open(properties);
		IQuery query = connection.newQuery(dataSetType);
		query.setProperty("fact", table);
		return query;
	}

	/** The values of the columns of each row, joined by ':'. */
	private static List<String> rows(IQuery query) throws OdaException {
		IResultSet resultSet = query.executeQuery();
		int columns = resultSet.getMetaData().getColumnCount();
		List<String> rows = new ArrayList<String>();
		while (resultSet.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= columns; i++) {
				row.append(i > 1 ? ":" : "").append(resultSet.getString(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static TeamRepositoryException failure(IQuery query) {
		try {
			query.executeQuery();
		} catch (OdaException e) {
			// The service's TeamRepositoryException arrives as the cause of the OdaException.
			return (TeamRepositoryException) e.getCause();
		}
		fail("The query ran");
		return null;
	}

	/**
	 * A PARAMETER data set over the contributors' ids gives each id once; a filter on one id gives
	 * the one row of that id; a COUNT field counts them all in one row.
	 */
	@Test
	public void repositoryTableParametersAndFilter() throws Exception {
		IQuery ids = query("PARAMETER", "CONTRIBUTOR");
		ids.setProperty("parameterFields", "itemId");
		List<String> all = rows(ids);
		// At least two contributors are required so that all.get(1) exists; the next assertion
		// requires that no id repeats.
		assertTrue(all.toString(), all.size() >= 2);
		assertEquals(all.size(), new HashSet<String>(all).size());

		IQuery one = query("ADVANCED", "CONTRIBUTOR");
		one.setProperty("selectedFields", "itemId");
		one.setProperty("filterFields", "itemId");
		one.setProperty("filter", "itemId = '" + all.get(1) + "'");
		assertEquals(Arrays.asList(all.get(1)), rows(one));

		IQuery count = query("NORMAL", "CONTRIBUTOR");
		count.setProperty("selectedFields", "contributors");
		assertEquals(Arrays.asList(String.valueOf(all.size())), rows(count));
	}

	/**
	 * A parameter field's values restrict the rows, ordered by the table's order field; a SUM field
	 * gives one sum for each group; a window of 2 rows from position 1 gives the second and third
	 * rows.
	 */
	@Test
	public void warehouseTableParametersSumAndWindow() throws Exception {
		IQuery some = query("NORMAL", "FACTS");
		some.setProperty("selectedFields", "name,value");
		some.setProperty("parameterFields", "name");
		// The values come as one quoted list; whatever their order, rows come by name, both A rows
		// and then B.
		some.setString(1, "'B','A'");
		List<String> rows = rows(some);
		assertEquals(3, rows.size());
		assertEquals(new HashSet<String>(Arrays.asList("A:1", "A:4")), new HashSet<String>(rows.subList(0, 2)));
		assertEquals("B:2", rows.get(2));

		IQuery sums = query("NORMAL", "FACTS");
		sums.setProperty("selectedFields", "name,total");
		assertEquals(Arrays.asList("A:5", "B:2", "C:3", "D:5", "{Null}:6"), rows(sums));

		IQuery window = query("NORMAL", "FACTS");
		window.setProperty("selectedFields", "name");
		// Counted from 0, position 1 skips the first of A, A, B, C, D, null, so two rows give A
		// and B.
		window.setProperty("resultSetSize", "2");
		window.setProperty("resultSetPosition", "1");
		assertEquals(Arrays.asList("A", "B"), rows(window));
	}

	/**
	 * With an ETL run of this repository, a remote query's rows are kept in report storage and the
	 * same query is answered from there, until a newer ETL run ends.
	 */
	@Test
	public void remoteResultsAreCachedUntilTheNextEtlRun() throws Exception {
		String root = ServerFixture.service(IInternalDataWarehouseService.class).getRepoRootId().getUuidValue();
		// An ETL run recorded for this repository's root id is what lets remote results be cached.
		warehouse("INSERT INTO RICONFIG.ETL_INFO VALUES ('" + root + "', '2020-01-01 00:00:00')");
		IQuery events = query("NORMAL", "EVENTS");
		events.setProperty("selectedFields", "name");
		assertEquals(Arrays.asList("E"), rows(events));
		// The cached result is stored under the snapshot's name.
		assertTrue(Arrays.asList(ServerFixture.service(IInternalReportService.class).getStorageService().fetchKeys("com.ibm.team.reports.db.query.cache")).contains(SNAPSHOT));

		warehouse("INSERT INTO RIODS.EVENTS VALUES ('F', 2, NULL)");
		// F is in the table, but with the same ETL end time the answer still comes from the cache.
		assertEquals(Arrays.asList("E"), rows(events));
		warehouse("UPDATE RICONFIG.ETL_INFO SET END_DATETIME = '2020-01-02 00:00:00'");
		assertEquals(Arrays.asList("E", "F"), rows(events));
	}

	/**
	 * More rows than the maximum record count fail the query with ServiceQuery.0, in the warehouse
	 * and in the repository.
	 */
	@Test
	public void moreRowsThanTheMaximumFail() throws Exception {
		// With a limit of 1, every query below returns too many rows; the property is JVM-wide, so
		// it is cleared in finally.
		System.setProperty("reports.maximum.record.count", "1");
		try {
			IQuery facts = query("NORMAL", "FACTS");
			facts.setProperty("selectedFields", "value");
			assertEquals(Messages.getString("ServiceQuery.0"), failure(facts).getMessage());
			IQuery contributors = query("NORMAL", "CONTRIBUTOR");
			contributors.setProperty("selectedFields", "userId");
			assertEquals(Messages.getString("ServiceQuery.0"), failure(contributors).getMessage());
		} finally {
			System.clearProperty("reports.maximum.record.count");
		}
	}

	/**
	 * A filter on a field that is not a filter field fails with ServiceQuery.1 naming the field.
	 */
	@Test
	public void aFilterOnAnotherFieldFails() throws Exception {
		IQuery facts = query("ADVANCED", "FACTS");
		facts.setProperty("selectedFields", "name");
		facts.setProperty("filterFields", "name");
		// "Value" matches the field value regardless of case, and the message names it as
		// declared; it is not a filter field.
		facts.setProperty("filter", "name = 'A' and Value = 3");
		assertEquals(MessageFormat.format(Messages.getString("ServiceQuery.1"), "value"), failure(facts).getMessage());
	}

	/**
	 * "not in" keeps out the rows with null, also with a null marker, and on a tags field the rows
	 * that have one of the tags.
	 */
	@Test
	public void notInKeepsOutNullsAndTags() throws Exception {
		IQuery names = query("ADVANCED", "FACTS");
		names.setProperty("selectedFields", "value");
		names.setProperty("filterFields", "name,tags");
		// The A rows (1 and 4) and the null-name row (6) are kept out, leaving 2, 3 and 5.
		names.setProperty("filter", "name not in ('A', '{Null}')");
		assertEquals(new HashSet<String>(Arrays.asList("2", "3", "5")), new HashSet<String>(rows(names)));

		IQuery tags = query("ADVANCED", "FACTS");
		tags.setProperty("selectedFields", "value");
		tags.setProperty("filterFields", "tags");
		// Rows tagged x (1 and 4) or z (5) are kept out, and so are the rows with null tags (3 and
		// 6), leaving 2.
		tags.setProperty("filter", "tags not in ('x', 'z')");
		assertEquals(Arrays.asList("2"), rows(tags));
	}

	/**
	 * A filter on an ENUM field compares it with a number.
	 */
	@Test
	public void aFilterOnAnEnumFieldTakesANumber() throws Exception {
		IQuery facts = query("ADVANCED", "FACTS");
		facts.setProperty("selectedFields", "name");
		facts.setProperty("filterFields", "kind");
		// kind reads VAL, so 2 matches only B's row.
		facts.setProperty("filter", "kind = 2");
		assertEquals(Arrays.asList("B"), rows(facts));
	}
}
