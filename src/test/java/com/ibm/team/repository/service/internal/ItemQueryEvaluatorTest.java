/*
 * Builds items in memory and runs item and data queries over them through ItemQueryEvaluator, then
 * checks the rows that come back as arrays of column values. The nested query models describe the
 * mapping and contributor-record types. mapping and record build the items, run evaluates a query
 * over a list with its positional parameters, and jpis reduces a filtered query to its jpi column.
 * Each test builds its own items, and the static MAPPINGS model is the only thing the tests share.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.AstQueryModel;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.query.BaseRepositoryRootQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.junit.Test;

/**
 * Item and data queries evaluated over items made in memory: equality, like and ignore-case like,
 * and/or/not with SQL's unknown for null values, ordering, and rows through a many-valued
 * property.
 */
public class ItemQueryEvaluatorTest {

	/**
	 * The package's single meta-model instance, which names every class and feature used to build
	 * items and query models.
	 */
	private static final RepositoryPackage P = RepositoryPackage.eINSTANCE;

	/**
	 * A query model made in the way of the model's own: the JPI mappings and their strings.
	 */
	static class JPIMappingQueryModel extends AstItemQueryModel {
		JPIMappingQueryModel() {
			super(P.getJPIMapping());
		}

		IStringField jpi() {
			// The evaluator reads this field from each item; the tests expect it to return the
			// value that mapping sets through getJPIMapping_Jpi.
			return stringField("jpi");
		}

		IStringField url() {
			return stringField("url");
		}
	}

	/**
	 * Contributor records, with the nested model of their many identities.
	 */
	static class ContributorRecordQueryModel extends AstItemQueryModel {
		ContributorRecordQueryModel() {
			super(P.getContributorRecord());
		}

		IdentityQueryModel identities() {
			// Each call makes a new nested model and passes it to child, then casts the result
			// back. One test calls identities() twice on the same model, once to select and once
			// to filter.
			return (IdentityQueryModel) child(new IdentityQueryModel(this));
		}
	}

	static class IdentityQueryModel extends AstQueryModel {
		IdentityQueryModel(AstQueryModel parent) {
			// "identities" names the many-valued reference of the record, and
			// getContributorIdentity is the type of its elements, whose id field the tests query.
			super(parent, "identities", P.getContributorIdentity());
		}

		IUUIDField id() {
			return uuidField("id");
		}
	}

	private static final JPIMappingQueryModel MAPPINGS = new JPIMappingQueryModel();

	private static List<Object[]> run(Object query, List<? extends IItem> items, Object... parameters) throws Exception {
		// Both the item and the data queries built by the factories are cast to AstQuery here. The
		// parameters fill the query's arguments in order; in the first test, the one UUID fills
		// the single argument made by newUUIDArg.
		return new ItemQueryEvaluator(null).evaluate((AstQuery) query, parameters, items);
	}

	private static SimpleItem mapping(String jpi, String url) {
		SimpleItem item = (SimpleItem) RepositoryFactory.eINSTANCE.create(P.getJPIMapping());
		// Only an item id is set, which is enough for these queries. Either string may be null, to
		// test comparisons with unknown values.
		item.setItemId(UUID.generate());
		item.eSet(P.getJPIMapping_Jpi(), jpi);
		item.eSet(P.getJPIMapping_Url(), url);
		return item;
	}

	/**
	 * The first column of each row.
	 */
	private static List<Object> firstColumn(List<Object[]> rows) {
		List<Object> values = new ArrayList<Object>();
		for (Object[] row : rows) {
			// Every row needs at least one column. An item query with no select still gives one
			// column, which the last test expects to be the item id's string value.
			values.add(row[0]);
		}
		return values;
	}

	private static List<Object> jpis(IPredicate filter, List<? extends IItem> items) throws Exception {
		// jpi is the only column selected and there is no ordering, so the list follows the order
		// of the items that pass the filter.
		IDataQuery query = IDataQuery.FACTORY.newInstance(MAPPINGS);
		query.select(MAPPINGS.jpi()).filter(filter);
		return firstColumn(run(query, items));
	}

	@Test
	public void equalityFindsTheRootAsTheMediatorReadsIt() throws Exception {
		List<RepositoryRoot> roots = new ArrayList<RepositoryRoot>();
		for (int i = 0; i < 3; i++) {
			RepositoryRoot root = RepositoryFactory.eINSTANCE.createRepositoryRoot();
			root.setItemId(UUID.generate());
			root.setStateId(UUID.generate());
			roots.add(root);
		}
		BaseRepositoryRootQueryModel.RepositoryRootQueryModel r = BaseRepositoryRootQueryModel.RepositoryRootQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);
		q.select(r.itemId(), r.stateId());
		// The filter compares against an argument slot whose value is only supplied when run is
		// called.
		q.filter(r.itemId()._eq(q.newUUIDArg()));

		List<Object[]> rows = run(q, roots, roots.get(1).getItemId());
		assertEquals(1, rows.size());
		// The columns follow the order of select and hold each UUID's string form (getUuidValue),
		// not the UUID objects.
		assertArrayEquals(new Object[] { roots.get(1).getItemId().getUuidValue(), roots.get(1).getStateId().getUuidValue() }, rows.get(0));

		IItemQuery all = IItemQuery.FACTORY.newInstance(r);
		// With no select and no filter, every item gives exactly one row.
		assertEquals(3, run(all, roots).size());
	}

	@Test
	public void likeMatchesPercentAndUnderscoreAndIgnoreCaseLikeIgnoresCase() throws Exception {
		List<SimpleItem> items = Arrays.asList(mapping("http://Example.org/a1", null), mapping("HTTP://example.org/b22", null),
				mapping("http://exampleXorg/a1", null), mapping(null, null));

		// "%EXAMPLE.ORG/_1" ignoring case: the first item matches with _ = 'a'. "b22" fails
		// because one character and then "1" cannot cover "22". "exampleXorg" fails because '.' is
		// literal. A null value never matches.
		assertEquals(Arrays.asList("http://Example.org/a1"), jpis(MAPPINGS.jpi()._ignoreCaseLike("%EXAMPLE.ORG/_1"), items));
		// Like is case-sensitive, so "Example" fails. '.' is literal, so "exampleXorg" fails. Only
		// the second item matches.
		assertEquals(Arrays.asList("HTTP://example.org/b22"), jpis(MAPPINGS.jpi()._like("%example.org%"), items));
	}

	@Test
	public void andOrNotTreatComparisonsWithNullAsUnknown() throws Exception {
		List<SimpleItem> items = Arrays.asList(mapping("a", "v"), mapping("b", "u"), mapping("b", "v"), mapping(null, "v"));
		// Trace over the four items: (a,v) is true, (b,u) is true, (b,v) is false, and (null,v) is
		// unknown OR false, which is unknown. The last item is dropped, giving a, b.
		IPredicate aOrU = MAPPINGS.jpi()._eq("a")._or(MAPPINGS.url()._eq("u"));

		assertEquals(Arrays.asList("a", "b"), jpis(aOrU, items));
		// Negating gives false, false, true, and NOT unknown, which stays unknown. Only the (b,v)
		// row passes.
		assertEquals(Arrays.asList("b"), jpis(aOrU._not(), items));
		// jpi <> 'a' AND url = 'v': (b,u) fails on url, and (null,v) is unknown AND true, which is
		// unknown and dropped. This again leaves only (b,v).
		assertEquals(Arrays.asList("b"), jpis(MAPPINGS.jpi()._notEq("a")._and(MAPPINGS.url()._eq("v")), items));
	}

	@Test
	public void ordersByEachFieldInTurnWithNullsLastWhenAscending() throws Exception {
		List<SimpleItem> items = Arrays.asList(mapping("b", "1"), mapping(null, "3"), mapping("a", "1"), mapping("b", "2"));
		IDataQuery query = IDataQuery.FACTORY.newInstance(MAPPINGS);
		query.select(MAPPINGS.jpi(), MAPPINGS.url()).orderByAsc(MAPPINGS.jpi()).orderByDsc(MAPPINGS.url());

		List<Object[]> rows = run(query, items);
		// jpi ascending puts a first and the null jpi last. Between the two b rows, url descending
		// puts "2" before "1".
		assertArrayEquals(new Object[][] { { "a", "1" }, { "b", "2" }, { "b", "1" }, { null, "3" } }, rows.toArray());
	}

	@Test
	public void manyValuedPropertyGivesARowPerValueAndMatchesOnAnyValue() throws Exception {
		UUID x = UUID.generate();
		UUID y = UUID.generate();
		UUID z = UUID.generate();
		ContributorRecord r1 = record(x, y);
		ContributorRecord r2 = record(z);
		ContributorRecordQueryModel model = new ContributorRecordQueryModel();

		IDataQuery ids = IDataQuery.FACTORY.newInstance(model);
		ids.select(model.identities().id());
		// Two items give three rows, one for each identity. r1's x and y come first, in the order
		// they were added, and r2's z follows.
		assertEquals(Arrays.asList(x.getUuidValue(), y.getUuidValue(), z.getUuidValue()), firstColumn(run(ids, Arrays.asList(r1, r2))));

		IItemQuery withY = IItemQuery.FACTORY.newInstance(model);
		// A record matches when any of its identity ids equals the argument. r1 matches through y
		// even though x does not, and r2 has no match.
		withY.filter(model.identities().id()._eq(withY.newUUIDArg()));
		List<Object> found = firstColumn(run(withY, Arrays.asList(r1, r2), y));
		assertEquals(Arrays.asList(r1.getItemId().getUuidValue()), found);
	}

	@SuppressWarnings("unchecked")
	private static ContributorRecord record(UUID... identityIds) {
		ContributorRecord record = (ContributorRecord) RepositoryFactory.eINSTANCE.create(P.getContributorRecord());
		// Each identity is a new object with only its id set, added to the record in the order the
		// ids are given.
		record.setItemId(UUID.generate());
		for (UUID id : identityIds) {
			EObject identity = RepositoryFactory.eINSTANCE.create(P.getContributorIdentity());
			identity.eSet(P.getContributorIdentity_Id(), id);
			record.getIdentities().add(identity);
		}
		return record;
	}
}
