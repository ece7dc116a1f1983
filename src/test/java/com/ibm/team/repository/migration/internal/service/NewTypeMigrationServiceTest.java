/*
 * Tests the service that migrates party details to a new type, online in batches and offline in
 * one pass, through a handler added to the extension registry at run time as a plug-in would add
 * it. Each test starts a server, contributes the handler, and hooks an appender to the service's
 * logger so that log messages can be compared with texts from the service's message bundle. The
 * handler records each state it is given and copies its rows to rows whose ids begin with a
 * hyphen, so SQL can count what was migrated. Static flags let a test make the handler fail on one
 * state and see that a revert reached it.
 */
package com.ibm.team.repository.migration.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.util.MessageBundle;
import com.ibm.team.repository.internal.tests.PartyDetails;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.migration.internal.util.NewTypeHandlerRegistry;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ServerFixture;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.productregistry.ProductRegistry;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.server.embedded.Launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The online type migration of the tests' party details, from the server's start, through a
 * handler contributed as a plug-in would, which copies each state it is given to its hyphen rows.
 */
public class NewTypeMigrationServiceTest {

	private static final IItemType PARTY_DETAILS = IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getPartyDetails().getName(), TestsPackage.eNS_URI);
	/**
	 * A single entry keyed by the tests' namespace; the estimate test shows that with an empty map
	 * no handler is found.
	 */
	private static final Map<String, String[]> CHANGES = Collections.singletonMap(TestsPackage.eNS_URI, new String[] { "1", "2" });
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * The service's bundle, so that msg can build the exact texts the service logs or throws.
	 */
	private static final MessageBundle MESSAGES = MessageBundle.findBundle(NewTypeMigrationService.class);
	/**
	 * The service's settings file; the online test reads back the priority and batch size written
	 * to it.
	 */
	private static final File SETTINGS = new File(NewTypeMigrationService.FILE_settings);
	/**
	 * While this file exists, an online run stops after its current batch.
	 */
	private static final File STOP = new File(NewTypeMigrationService.FILE_onlineMigrateStop);

	/** The states the handler was given, as state id and whether current */
	static final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * State id on which the handler throws, or null for none. The handler is built from its class
	 * name in the contribution, so the test can reach it only through static fields.
	 */
	static volatile UUID failOn;
	/**
	 * Set by the handler's onRevert, so the revert test can see that the service called it.
	 */
	static volatile boolean reverted;

	private final ServerFixture server = new ServerFixture();
	/**
	 * Rendered messages of the service's logger, filled by the appender below while it is
	 * attached.
	 */
	private final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			logged.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};
	private INewTypeMigrationService service;

	/**
	 * Copies each state it is given to hyphen rows, and the item's type and current rows with its
	 * current state.
	 */
	public static class CopyingHandler implements INewTypeHandler {

		/**
		 * The handler needs nothing from the service, so the service it is given is not kept.
		 */
		public void setNewTypeMigrationService(INewTypeMigrationService s) {
		}

		public INewTypeHandler getImplementation() {
			return this;
		}

		/**
		 * No item classes are replaced.
		 */
		public Map<Class<? extends IItem>, Class<? extends IItem>> replaceTypes() {
			return Collections.emptyMap();
		}

		public String getMigratingFromVersion() {
			return null;
		}

		/**
		 * The failure check comes before the state is recorded, so a state the handler fails on
		 * never appears in handled.
		 */
		public void handle(final IItem oldState, String fromVersion, final boolean isCurrentState) throws TeamRepositoryException {
			if (oldState.getStateId().equals(failOn)) {
				throw new TeamRepositoryException("cannot migrate");
			}
			// Recorded as the state id alone, or followed by " current" when it is the item's
			// current state.
			handled.add(oldState.getStateId().getUuidValue() + (isCurrentState ? " current" : ""));
			// The copy is written in a transaction of its own (the false argument), separate from
			// any the service holds.
			ServerFixture.service(IInternalPrimitiveTransactionService.class).runInTransaction(false, new IRepositoryRunnable<Void>() {
				public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					String item = oldState.getItemId().getUuidValue();
					// '-' || substr(x, 2) replaces the first character with a hyphen, so a value
					// such as "_abc" becomes "-abc"; the state row is copied under hyphen ids for
					// both item and state, with its type, time and value unchanged.
					update(txMediator, "insert into {REPOSITORY.ITEM_STATES} ({ITEM_UUID}, {KEY_UUID}, {ITEM_TYPE_DBID}, {MODIFIED}, {VAL_ENCODING}, {ITEM_VALUE}) "
							+ "select '-' || substr({ITEM_UUID}, 2), '-' || substr({KEY_UUID}, 2), {ITEM_TYPE_DBID}, {MODIFIED}, {VAL_ENCODING}, {ITEM_VALUE} "
							+ "from {REPOSITORY.ITEM_STATES} where {KEY_UUID} = ?", oldState.getStateId().getUuidValue());
					// Only a current state gets a hyphen row in currents and a copy of the item's
					// type row; older states get the state row alone.
					if (isCurrentState) {
						update(txMediator, "insert into {REPOSITORY.ITEM_CURRENTS} ({ITEM_UUID}, {STATE_UUID}) values ('-' || substr(?, 2), '-' || substr(?, 2))", item, oldState.getStateId().getUuidValue());
						update(txMediator, "insert into {REPOSITORY.ITEM_TYPES} ({ITEM_UUID}, {ITEM_TYPE_DBID}) select '-' || substr({ITEM_UUID}, 2), {ITEM_TYPE_DBID} from {REPOSITORY.ITEM_TYPES} where {ITEM_UUID} = ?", item);
					}
					return null;
				}
			});
		}

		public void onPreTransactionComplete() {
		}

		public void onTransactionFailed() {
		}

		public void onPostOnlineMigration() {
		}

		public void onRevert() {
			reverted = true;
		}
	}

	@Before
	public void startServer() throws Exception {
		// The static fields outlive the test instance, so they are reset before each test.
		handled.clear();
		failOn = null;
		reverted = false;
		server.start();
		// Plugin XML contributing CopyingHandler for party details in the tests' namespace to the
		// handler extension point.
		String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"" + NewTypeHandlerRegistry.EXTENSION_POINT + "\">"
				+ "<newTypeHandler namespace=\"" + TestsPackage.eNS_URI + "\" itemType=\"PartyDetails\" class=\"" + CopyingHandler.class.getName() + "\"/>"
				+ "</extension></plugin>";
		// addContribution with persist set to false must be given the registry's master token,
		// which Launcher keeps in a private static field read here by reflection.
		Field token = Launcher.class.getDeclaredField("masterToken");
		token.setAccessible(true);
		Platform.getExtensionRegistry().addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				new RegistryContributor("migration.test", "migration.test", null, null), false, "test", null, token.get(null));
		service = ServerFixture.service(INewTypeMigrationService.class);
		// The appender collects the service's log messages until teardown removes it.
		Logger.getLogger(NewTypeMigrationService.class.getName()).addAppender(appender);
	}

	@After
	public void stopServer() throws Exception {
		// The ignore property is reset and the files removed, so no test inherits them; x goes
		// before the settings path, because a folder can only be deleted once it is empty.
		Logger.getLogger(NewTypeMigrationService.class.getName()).removeAppender(appender);
		RepositoryServiceProperties.INSTANCE.setProperty("newTypeMigrationService.ignoreErrorsOnTypes", "");
		new File(SETTINGS, "x").delete();
		SETTINGS.delete();
		STOP.delete();
		server.stop();
	}

	/**
	 * The unlocked service honours the requested modified time, so the states can be placed in the
	 * past.
	 */
	private static IItem save(IItem item, long modified) throws TeamRepositoryException {
		((Auditable) item).setRequestedModified(new Timestamp(modified));
		return ServerFixture.service(IUnlockedRepositoryItemService.class).saveItem(item);
	}

	private static IItem newItem(long modified) throws TeamRepositoryException {
		PartyDetails item = (PartyDetails) PARTY_DETAILS.createItem();
		item.setContextId(IContext.PUBLIC);
		return save(item, modified);
	}

	/**
	 * Braced table and column names are rewritten by the mediator's query rewriter before
	 * preparing; arguments are bound as strings from index 1.
	 */
	private static void update(IRepositoryDataMediator txMediator, String sql, String... args) throws TeamRepositoryException {
		IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
		try (PreparedStatement ps = rrdm.getTxConnection().prepareStatement(rrdm.getQueryRewriter().rewriteQuery(sql))) {
			for (int i = 0; i < args.length; i++) {
				ps.setString(i + 1, args[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * @return the first column of the rows of the query
	 */
	private static List<String> query(final String sql) throws TeamRepositoryException {
		// Reads within a transaction started with true, the same flag drain uses in the queue
		// test.
		return ServerFixture.service(IInternalPrimitiveTransactionService.class).runInTransaction(true, new IRepositoryRunnable<List<String>>() {
			public List<String> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IRdbRepositoryDataMediator rrdm = (IRdbRepositoryDataMediator) txMediator;
				Connection c = rrdm.getTxConnection();
				List<String> values = new ArrayList<String>();
				try (PreparedStatement ps = c.prepareStatement(rrdm.getQueryRewriter().rewriteQuery(sql)); ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						values.add(rs.getString(1));
					}
				} catch (SQLException e) {
					throw new TeamRepositoryException(e);
				}
				return values;
			}
		});
	}

	private static List<String> hyphenStates() throws TeamRepositoryException {
		// Hyphen keys are only those written by CopyingHandler, sorted so lists compare in a fixed
		// order.
		return query("select {KEY_UUID} from {REPOSITORY.ITEM_STATES} where {KEY_UUID} like '-%' order by {KEY_UUID}");
	}

	private String msg(String key, Object... args) {
		// Keys in the bundle carry the "NewTypeMigrationService." prefix.
		return MESSAGES.getString("NewTypeMigrationService." + key, args);
	}

	/**
	 * Two states of one item and one of another, older than a day, and one newer.
	 * @return the old states in modified order
	 */
	private static List<IItem> saveStates() throws TeamRepositoryException {
		// a1 at five days back, b at four, a2 (a1's next state) at three, and one more at half a
		// day back. That is four states, three older than a day; a1 is no longer current, while b
		// and a2 are.
		long now = System.currentTimeMillis();
		IItem a1 = newItem(now - 5 * DAY);
		IItem b = newItem(now - 4 * DAY);
		IItem a2 = save(a1.getWorkingCopy(), now - 3 * DAY);
		newItem(now - DAY / 2);
		return Arrays.asList(a1, b, a2);
	}

	@Test
	public void statusSetIsGotBack() throws Exception {
		// Totals are kept per type and summed: with one type, 7 states and 3 processed give totals
		// of 7 and 3.
		NewTypeMigrationStatus status = new NewTypeMigrationStatus();
		status.setTotalStates("PartyDetails", 7);
		status.setTotalProcessed("PartyDetails", 3);
		UUID last = UUID.generate();
		status.setIdOnLastStateProcessed(last);
		status.setModifiedOnLastStateProcessed(new Date(123456789L));
		service.setStatus(status);

		NewTypeMigrationStatus got = service.getStatus();
		assertEquals(7, got.getTotalStates());
		assertEquals(3, got.getTotalProcessed());
		assertEquals(7, got.getItemTypes().get("PartyDetails").total);
		assertEquals(3, got.getItemTypes().get("PartyDetails").processed);
		assertEquals(last, got.getIdOnLastStateProcessed());
		assertEquals(123456789L, got.getModifiedOnLastStateProcessed().getTime());
		assertEquals(status.getStartTime(), got.getStartTime());

		// a status of two types, then one without types: none is read back
		status.setTotalStates("Other", 2);
		service.setStatus(status);
		assertEquals(2, service.getStatus().getItemTypes().size());
		service.setStatus(new NewTypeMigrationStatus());
		assertTrue(service.getStatus().getItemTypes().isEmpty());
		assertEquals(0, service.getStatus().getTotalStates());
	}

	@Test
	public void estimateLogsTheStatesToMigrateOfEachType() throws Exception {
		saveStates();
		// The estimate counts all four states of the type, the one newer than a day included.
		service.runEstimate(CHANGES);
		assertTrue(logged.toString(), logged.contains(msg("estimateItemCount", "PartyDetails", ItemTypesToDBIDs.INSTANCE.getDBID(PARTY_DETAILS), 4)));
	}

	@Test
	public void estimateWithoutChangedModelsFindsNoHandler() throws Exception {
		// With no changed models nothing else is logged, only the message that no handler was
		// found.
		service.runEstimate(Collections.<String, String[]>emptyMap());
		assertEquals(Arrays.asList(msg("noNewTypeHandlersFound")), logged);
	}

	@Test
	public void onlineProcessingHandsTheStatesOlderThanADayToTheHandlerInModifiedOrder() throws Exception {
		List<IItem> states = saveStates();
		// A batch of 10 states per run at priority 100, both written to the settings file.
		service.runOnlineProcessing(CHANGES, 10, 100);

		// Modified order gives a1 (not current), b, then a2; the half-day-old state is left out.
		// So 3 of the 4 states are processed and a2 is the last.
		assertEquals(Arrays.asList(states.get(0).getStateId().getUuidValue(), states.get(1).getStateId().getUuidValue() + " current",
				states.get(2).getStateId().getUuidValue() + " current"), handled);
		NewTypeMigrationStatus status = service.getStatus();
		assertEquals(4, status.getTotalStates());
		assertEquals(3, status.getTotalProcessed());
		assertEquals(states.get(2).getStateId(), status.getIdOnLastStateProcessed());
		assertEquals(Arrays.asList("priority=100", "numStatesPerRun=10"), Files.readAllLines(SETTINGS.toPath()));
		assertTrue(logged.contains(msg("finishedOnlineMigration")));

		// a settings file that cannot be deleted, a folder that is not empty, fails the next run
		assertTrue(SETTINGS.delete() && SETTINGS.mkdir() && new File(SETTINGS, "x").createNewFile());
		try {
			service.runOnlineProcessing(CHANGES, 10, 100);
			fail();
		} catch (TeamRepositoryException e) {
			assertEquals(msg("cannotDeleteSettingsFile"), e.getMessage());
		}
	}

	@Test
	public void stopFileEndsTheRunAfterTheBatch() throws Exception {
		List<IItem> states = saveStates();
		// The stop file exists before the run, yet with a batch size of 1 one state, a1, is still
		// handled before the run ends.
		assertTrue(STOP.createNewFile());
		service.runOnlineProcessing(CHANGES, 1, 100);

		assertEquals(Arrays.asList(states.get(0).getStateId().getUuidValue()), handled);
		assertEquals(1, service.getStatus().getTotalProcessed());
		assertTrue(logged.contains(msg("stopRequestedByUser")));
	}

	@Test
	public void offlineProcessingSwapsTheMigratedStatesInOnce() throws Exception {
		List<IItem> states = saveStates();
		// All state keys before migration, compared with those after.
		List<String> before = query("select {KEY_UUID} from {REPOSITORY.ITEM_STATES} order by {KEY_UUID}");
		// Offline, the handler sees all four states, the newest too. Afterwards no hyphen keys
		// remain in states or currents, the set of state keys is unchanged, a's current state is
		// still a2, and one property holds the product version.
		service.runOfflineProcessing(CHANGES);

		assertEquals(4, handled.size());
		assertEquals(Collections.emptyList(), hyphenStates());
		assertEquals(before, query("select {KEY_UUID} from {REPOSITORY.ITEM_STATES} order by {KEY_UUID}"));
		assertEquals(Collections.emptyList(), query("select {ITEM_UUID} from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} like '-%'"));
		assertEquals(states.get(2).getStateId().getUuidValue(),
				query("select {STATE_UUID} from {REPOSITORY.ITEM_CURRENTS} where {ITEM_UUID} = '" + states.get(0).getItemId().getUuidValue() + "'").get(0));
		assertEquals(Arrays.asList(ProductRegistry.getProductVersion()),
				query("select {PROP_VALUE} from {JAZZ.PROPERTIES} where {PROP_KEY} like 'NewTypeMigrationService.%'"));

		logged.clear();
		handled.clear();
		// After an offline migration an online run only logs alreadyMigrated and hands nothing to
		// the handler.
		service.runOnlineProcessing(CHANGES, 10, 100);
		assertEquals(Arrays.asList(msg("alreadyMigrated")), logged);
		assertTrue(handled.isEmpty());
	}

	@Test
	public void revertDeletesTheMigratedStates() throws Exception {
		saveStates();
		// The online run copies the three older states to hyphen rows.
		service.runOnlineProcessing(CHANGES, 10, 100);
		assertEquals(3, hyphenStates().size());

		// Revert calls the handler's onRevert, removes the hyphen rows and the service's
		// properties, and leaves the four original states of the type.
		service.runRevert(CHANGES);
		assertTrue(reverted);
		assertEquals(Collections.emptyList(), hyphenStates());
		assertEquals(4, query("select {KEY_UUID} from {REPOSITORY.ITEM_STATES} where {ITEM_TYPE_DBID} = " + ItemTypesToDBIDs.INSTANCE.getDBID(PARTY_DETAILS)).size());
		assertEquals(Collections.emptyList(), query("select {PROP_KEY} from {JAZZ.PROPERTIES} where {PROP_KEY} like 'NewTypeMigrationService.%'"));
	}

	@Test
	public void stateTheHandlerFailsOnFailsTheRunUnlessItsTypeIsIgnored() throws Exception {
		List<IItem> states = saveStates();
		// Failing on b, the second state in modified order, stops the run with a message naming
		// the type id, item id and state id, and the status shows 0 processed although a1 came
		// first.
		failOn = states.get(1).getStateId();
		try {
			service.runOnlineProcessing(CHANGES, 10, 100);
			fail();
		} catch (TeamRepositoryException e) {
			assertEquals(msg("errorProcessingState", ItemTypesToDBIDs.INSTANCE.getDBID(PARTY_DETAILS), states.get(1).getItemId(), states.get(1).getStateId()), e.getMessage());
		}
		assertEquals(0, service.getStatus().getTotalProcessed());

		// Type names are given as a comma-separated list; with PartyDetails in it, b's failure is
		// counted as failed rather than stopping the run. a1 and a2 are handled, and all 3 count
		// as processed.
		RepositoryServiceProperties.INSTANCE.setProperty("newTypeMigrationService.ignoreErrorsOnTypes", "Other, PartyDetails");
		handled.clear();
		service.runOnlineProcessing(CHANGES, 10, 100);
		assertEquals(2, handled.size());
		NewTypeMigrationStatus status = service.getStatus();
		assertEquals(3, status.getTotalProcessed());
		assertEquals(1, status.getItemTypes().get("PartyDetails").failed);

		// The failure event is stamped a day after start: a query from start returns it, and a
		// query from that same stamp returns none.
		long start = System.currentTimeMillis();
		service.logChangeEventForStateFailure(states.get(1), "cannot migrate", new Timestamp(start + DAY));
		ChangeEvent[] events = service.getChangeEventStateFailures(start);
		assertEquals(1, events.length);
		assertEquals("cannot migrate", events[0].getDescription());
		assertEquals(states.get(1).getItemId(), events[0].getItem().getItemId());
		assertEquals(0, service.getChangeEventStateFailures(start + DAY).length);
		// After the run that ignored errors, the settings file is left with content.
		assertFalse(SETTINGS.length() == 0);
	}
}
