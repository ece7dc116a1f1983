package com.ibm.rational.datacollection.model.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSParameter;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DimensionTableMapping;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The rules of {@link MappingParser} on small Turtle mappings, seen through the map groups it
 * stores.
 */
public class MappingParserTest {

	/**
	 * Every parse reads this head before the test's Turtle, so each parse also builds base group
	 * SRC with one resource group, one parameter and the title "Source".
	 */
	private static final String HEAD = "@prefix : <http://example.org/m#> . @prefix dcs: <http://galbenia.net/ns/dcs#> .\n" //$NON-NLS-1$
			+ "@prefix rr: <http://www.w3.org/ns/r2rml#> . @prefix dcterms: <http://purl.org/dc/terms/> .\n" //$NON-NLS-1$
			// a resource group whose base group has no rdf:type: it is made from the resource group
			+ ":SRC_DB a dcs:ResourceGroup ; dcs:baseURL \"memory:db\" ; dcs:resourceGroupType \"DB\" ;\n" //$NON-NLS-1$
			+ "  dcs:baseResourceGroup :SRC ;\n" //$NON-NLS-1$
			+ "  dcs:parameter [ dcs:name \"since\" ; dcs:localTransform \"getparameter({$lastRun})\" ] .\n" //$NON-NLS-1$
			+ ":SRC dcterms:title \"Source\" .\n"; //$NON-NLS-1$

	/**
	 * A fresh model each time, parsed for Derby, so dcs:derby variants win over dcs:default.
	 * Results land in the static MapGroupStorage, which the tests read back.
	 */
	private static void parse(String turtle) throws Exception {
		Model model = ModelFactory.createDefaultModel();
		model.read(new StringReader(HEAD + turtle), null, "TURTLE"); //$NON-NLS-1$
		MappingParser.parseRDFToMapGroupMap(model, DBType.DERBY);
	}

	/** A table map of one resource, with the given logical-table extras and column maps. */
	private static String table(String name, String type, String logical, String columns) {
		// Schema "S" and table name = name; the resource is name + "Res" under :SRC with query
		// "SELECT * FROM name". logical goes inside rr:logicalTable, columns into the map's body.
		return ":" + name + " a dcs:" + type + " ; rr:logicalTable [ dcs:tableInfo [ dcs:schemaName \"S\" ; dcs:tableName \"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ name + "\" ] " + logical + " ] ;\n  dcs:resourceInfo :" + name + "Res ; " + columns + " .\n:" + name //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "Res dcs:baseResourceGroup :SRC ; rr:logicalTable [ rr:sqlQuery [ dcs:default \"SELECT * FROM " + name + "\" ] ] .\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Each comma-separated name becomes a predicate whose rr:column and dcs:name are both that
	 * name; "F,L" gives two predicates. A non-empty extra must start with ";" as it follows the
	 * object map's rr:column.
	 */
	private static String column(String column, String names, String extra) {
		StringBuilder predicates = new StringBuilder();
		for (String name : names.split(",")) { //$NON-NLS-1$
			predicates.append(predicates.length() == 0 ? "" : ", ").append("[ rr:column \"").append(name).append("\" ; dcs:name \"").append(name).append("\" ]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
		return "rr:predicateObjectMap [ rr:predicateMap " + predicates + " ; rr:objectMap [ rr:column \"" + column + "\" " + extra + " ] ]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * Indexes the columns of one table map by name; with a duplicate name the later column wins.
	 */
	private static Map<String, ColumnMapping> columns(String group, int table) {
		Map<String, ColumnMapping> columns = new HashMap<String, ColumnMapping>();
		for (ColumnMapping column : MapGroupStorage.getMapGroup(group).getContainedTableMappings().get(table).getColumnMappings()) {
			columns.put(column.getName(), column);
		}
		return columns;
	}

	/**
	 * Fails unless the column's transformation has the given function name; answers its arguments
	 * in order.
	 */
	private static List<Object> refers(ColumnMapping column, String function) {
		Transformation transform = column.getTransformation();
		assertEquals(function, transform.getStatement());
		return transform.getReferObjs();
	}

	private static String name(Object predicate) {
		return ((Predicate) predicate).getName();
	}

	@Test
	public void localTransformsAreSplitIntoFunctionAndReferredObjects() throws Exception {
		parse(":G dcs:odsTableMap :T .\n" + table("T", "ODSTableMap", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				column("C1", "N", "; dcs:localTransform \"truncate(?N, 5)\"") + " ; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ column("C2", "U", "; dcs:localTransform \"subfromlastchar('/', ?U, '1')\"") + " ; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ column("C3", "F,L", "; dcs:localTransform \"concat(?F, ' ', subtochar(?L, '2', '-'))\"") + " ; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ column("C4", "S", "; dcs:localTransform \"case(?S) begin 'o': 'Open'; default: 'Other'; end\"") + " ; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ column("C5", "V", "; dcs:dbTransform [ dcs:default \"UPPER(?V)\" ; dcs:derby \"LOWER(?V)\" ]"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Map<String, ColumnMapping> columns = columns("G", 0); //$NON-NLS-1$

		// A quoted number stays a String for truncate ("5"), while subfromlastchar and subtochar
		// turn theirs into Integer (1 and 2 below).
		List<Object> truncate = refers(columns.get("C1"), "truncate"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("N", name(truncate.get(0))); //$NON-NLS-1$
		assertEquals("5", truncate.get(1)); //$NON-NLS-1$

		List<Object> sub = refers(columns.get("C2"), "subfromlastchar"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("/", sub.get(0)); //$NON-NLS-1$
		assertEquals("U", name(sub.get(1))); //$NON-NLS-1$
		assertEquals(Integer.valueOf(1), sub.get(2));

		List<Object> concat = refers(columns.get("C3"), "concat"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("F", name(concat.get(0))); //$NON-NLS-1$
		assertEquals(" ", concat.get(1)); //$NON-NLS-1$
		// A nested call is kept as a Transformation of its own in the outer argument list.
		Transformation subToChar = (Transformation) concat.get(2);
		assertEquals("subtochar", subToChar.getStatement()); //$NON-NLS-1$
		assertEquals("L", name(subToChar.getReferObjs().get(0))); //$NON-NLS-1$
		assertEquals(Arrays.asList(2, "-"), subToChar.getReferObjs().subList(1, 3)); //$NON-NLS-1$

		List<Object> caseOf = refers(columns.get("C4"), "case"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("S", name(caseOf.get(0))); //$NON-NLS-1$
		// A case keeps its labelled branches as a map and its default as the next argument.
		assertEquals(Map.of("o", "Open"), caseOf.get(1)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Other", caseOf.get(2)); //$NON-NLS-1$

		// the Derby variant of a DB transform, with a placeholder for each predicate it names
		List<Object> db = refers(columns.get("C5"), "LOWER(?)"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("V", name(db.get(0))); //$NON-NLS-1$

		ResourceGroup rg = MapGroupStorage.getBaseResourceGroupMap().get("SRC").getResourceGroups().get(0); //$NON-NLS-1$
		assertEquals("Source", rg.getBaseResourceGroup().getTitle()); //$NON-NLS-1$
		DCSParameter since = rg.getDCSParameters().get(0);
		assertEquals("getparameter", since.getTransformation().getStatement()); //$NON-NLS-1$
		// A {$name} reference gives the bare name as a String, not a Predicate.
		assertEquals(Arrays.asList("lastRun"), since.getTransformation().getReferObjs()); //$NON-NLS-1$
	}

	/**
	 * subfromlastchar takes its count only quoted; an unquoted 1 fails the parse.
	 */
	@Test(expected = com.ibm.rational.datacollection.model.exception.ModelException.class)
	public void subFromLastCharNeedsAQuotedNumber() throws Exception {
		parse(":G dcs:odsTableMap :T .\n" + table("T", "ODSTableMap", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				column("C", "U", "; dcs:localTransform \"subfromlastchar('/', ?U, 1)\""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void lookupKeysTakeTheirConditionAndNotMatchType() throws Exception {
		String parentColumns = column("ID", "ID", "") + " ; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ column("KIND", "KIND", "; dcs:filter [ rr:column \"KIND\" ; dcs:filterType \"EQUAL\" ; dcs:filterAction \"INCLUDE\" ; dcs:filterValue \"a\" ]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String join = "rr:parentTriplesMap :P ; rr:joinCondition [ rr:child \"P_ID\" ; rr:parent \"ID\" ] ; "; //$NON-NLS-1$
		// G lists only C; P is reached through rr:parentTriplesMap. The second join is the same
		// with child column Q_ID.
		parse(":G dcs:odsTableMap :C .\n" + table("P", "ODSTableMap", "", parentColumns) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ table("C", "ODSTableMap", "; dcs:deliveryKey [ rr:column \"P_ID\" ]", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"rr:subjectMap [ " + join + "rr:column \"X\" ; dcs:name \"PID\" ; dcs:lookupKey \"ID\" ; dcs:lookupNotMatch \"REJECT\" ] ; " //$NON-NLS-1$ //$NON-NLS-2$
						+ column("Q", "A,B", "; " + join.replace("P_ID", "Q_ID") + "dcs:lookupCondition \"OR\" ; " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
								+ "dcs:predicateColumnLookup [ dcs:predicateName \"A\" ; rr:column \"ID\" ; dcs:lookupNotMatch \"DEFAULT\" ] , " //$NON-NLS-1$
								+ "[ dcs:predicateName \"B\" ; rr:column \"KIND\" ]"))); //$NON-NLS-1$
		// Lookup columns are keyed by the join's rr:child (P_ID, Q_ID), not by rr:column "X".
		Map<String, ColumnMapping> columns = columns("G", 0); //$NON-NLS-1$
		TableMapping parent = ((LookupColumnMapping) columns.get("P_ID")).getParentTableMapping(); //$NON-NLS-1$
		// The qualified name is "RI", then the schema, then the table: schema "S", table "P" gives
		// "RIS.P".
		assertEquals("RIS.P", parent.getQualifiedName()); //$NON-NLS-1$

		// one key on the column's first predicate, with the column's not-match type
		LookupColumnMapping single = (LookupColumnMapping) columns.get("P_ID"); //$NON-NLS-1$
		assertTrue(single.isDeliveryKey());
		// With no dcs:lookupCondition the keys combine with AND.
		assertTrue(single.isLookupAndCondition());
		assertEquals(NotMatchType.REJECT, single.getNotMatchType());
		LookupKey key = single.getLookupKeys().get(0);
		assertEquals("ID", key.getName()); //$NON-NLS-1$
		assertEquals("PID", key.getPredicate().getName()); //$NON-NLS-1$
		// the subject's lookup copies the referred table's filters
		DataFilter filter = single.getDataFilters().get(0);
		assertEquals(Arrays.asList("a"), filter.getValues()); //$NON-NLS-1$
		assertEquals("KIND", filter.getPredicate().getColumn()); //$NON-NLS-1$

		// a key per predicate, OR, the key's own not-match type over the column's
		LookupColumnMapping perPredicate = (LookupColumnMapping) columns.get("Q_ID"); //$NON-NLS-1$
		assertFalse(perPredicate.isLookupAndCondition());
		// The parent's KIND filter is not copied to a predicate-object lookup.
		assertTrue(perPredicate.getDataFilters().isEmpty());
		List<LookupKey> keys = perPredicate.getLookupKeys();
		assertEquals(2, keys.size());
		for (LookupKey each : keys) {
			if ("ID".equals(each.getName())) { //$NON-NLS-1$
				assertEquals("A", each.getPredicate().getName()); //$NON-NLS-1$
				assertEquals(NotMatchType.DEFAULT, each.getNotMatchType());
			} else {
				assertEquals("B", each.getPredicate().getName()); //$NON-NLS-1$
				// With neither the key nor the column naming a not-match type, the key is INSERT.
				assertEquals(NotMatchType.INSERT, each.getNotMatchType());
			}
		}
	}

	@Test
	public void aDependedTableReadsBeforeTheTableThatDependsOnIt() throws Exception {
		parse(":G dcs:dimensionTableMap :Parent .\n" //$NON-NLS-1$
				+ table("Parent", "DimensionTableMap", "; dcs:dependency :Child", column("ID", "ID", "")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				+ table("Child", "DimensionTableMap", "", column("ID", "ID", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		DimensionTableMapping parent = (DimensionTableMapping) MapGroupStorage.getMapGroup("G").getContainedTableMappings().get(0); //$NON-NLS-1$
		assertEquals("Child", parent.getDependedTableMapping().getMapURI()); //$NON-NLS-1$
		// Parent depends on Child, so ChildRes comes first though Parent is the group's table and
		// written first.
		assertEquals("[ChildRes, ParentRes]", MapGroupStorage.getBaseResourceGroupMap().get("SRC").getResources().toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void pureSQLGroupsHoldTheirStatementsAndDependencies() throws Exception {
		parse(":ODS dcs:odsTableMap :T .\n" + table("T", "ODSTableMap", "", column("ID", "ID", "")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				+ ":SQL dcs:pureSQL :Purge ; dcs:odsTableMap :T ; dcs:dependency :ODS ; dcs:parameter [ dcs:name \"days\" ; dcs:value \"30\" ] .\n" //$NON-NLS-1$
				+ ":Purge rr:sqlQuery [ dcs:default \"DELETE FROM X\" ; dcs:derby \"DELETE FROM APP.X\" ] ."); //$NON-NLS-1$
		SQLMapGroup sql = (SQLMapGroup) MapGroupStorage.getMapGroup("SQL"); //$NON-NLS-1$
		PureSQL purge = sql.getPureSQLs().get(0);
		assertEquals("Purge", purge.getName()); //$NON-NLS-1$
		assertEquals("DELETE FROM APP.X", purge.getStatement()); //$NON-NLS-1$
		// Tables listed beside dcs:pureSQL are not kept as contained table mappings.
		assertTrue(sql.getContainedTableMappings().isEmpty());
		assertEquals("30", sql.getDCSParameters().get(0).getValue()); //$NON-NLS-1$
		MapGroup ods = MapGroupStorage.getMapGroup("ODS"); //$NON-NLS-1$
		// The dependency resolves to the same stored group instance, not a copy.
		assertSame(ods, sql.getDependedMapGroups().get(0));
	}
}
