/*
 * Tests a full-text search service end to end. Each test builds IInformationArtifact items with
 * createArtifact. Going by how callers fill them, the arguments after the type are name, content,
 * meta and tags text, then an optional container reference. The items are indexed one at a time
 * through the IFullTextService from getService, then queried through find, findRelated,
 * findRelatedByReference, findDuplicate, findDuplicateByReference or search, checking which items
 * come back and, in a few tests, how scores relate. Items must be indexed before they are queried,
 * and the index and the id counter in FulltextTestUtils are shared by all tests. Two tests change
 * the JVM default locale and restore it in a finally block.
 */
package com.ibm.team.fulltext.service.tests;

import static com.ibm.team.fulltext.service.tests.util.FulltextTestUtils.assertContains;
import static com.ibm.team.fulltext.service.tests.util.FulltextTestUtils.assertContainsNot;
import static com.ibm.team.fulltext.service.tests.util.FulltextTestUtils.assertOnlyContainsAll;
import static com.ibm.team.fulltext.service.tests.util.FulltextTestUtils.createArtifact;
import static com.ibm.team.fulltext.service.tests.util.FulltextTestUtils.getIdCounter;
import static com.ibm.team.fulltext.service.tests.util.FulltextTestUtils.incIdCounter;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.internal.result.ResultFactory;
import com.ibm.team.fulltext.common.internal.result.ResultPackage;
import com.ibm.team.fulltext.common.internal.result.ScoredResultDTO;
import com.ibm.team.fulltext.common.internal.result.URIReferenceDTO;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.service.tests.util.FulltextTestCase;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.lucene.analysis.Analyzer;
import org.eclipse.core.runtime.AssertionFailedException;

public class QueryTests extends FulltextTestCase {

	/**
	 * All item types below share this prefix. Type strings go to the service in two ways: as the
	 * scope array that limits which items are searched, and as the type that hits are reported
	 * under.
	 */
	private static final String TYPE_PREFIX = "com.ibm.team.fulltext.service.tests";
	
	/**
	 * Numbered types let a test restrict a search to one type while other types sit in the same
	 * index. Type one is shared by many tests. Types four and five pair a parent item with child
	 * items in the two score tests. Types six and seven are each used by a single test.
	 */
	private static final String TEST_ITEM_TYPE_ONE = TYPE_PREFIX + ".queryTestType1";
	private static final String TEST_ITEM_TYPE_TWO = TYPE_PREFIX + ".queryTestType2";
	private static final String TEST_ITEM_TYPE_THREE = TYPE_PREFIX + ".queryTestType3";
	private static final String TEST_ITEM_TYPE_FOUR = TYPE_PREFIX + ".queryTestType4";
	private static final String TEST_ITEM_TYPE_FIVE = TYPE_PREFIX + ".queryTestType5";
	private static final String TEST_ITEM_TYPE_SIX = TYPE_PREFIX + ".queryTestType6";
	private static final String TEST_ITEM_TYPE_SEVEN = TYPE_PREFIX + ".queryTestType7";
	
	/**
	 * Never passed to index in this class; testFindUnindexedArtifact queries it to see how each
	 * call behaves when no item of that type exists.
	 */
	private static final String TEST_ITEM_TYPE_UNINDEXED = TYPE_PREFIX + ".queryTestTypeUnindexed";
	/**
	 * Per-test types for the CJK, Thai and wildcard tests; the CJK type is also reused by
	 * testFindJapaneseSymbolsArtifacts, and each duplicates type gets a single item in its
	 * findRelated test.
	 */
	private static final String TEST_ITEM_TYPE_CJK = TYPE_PREFIX  + ".queryTestTypeCJK";
	private static final String TEST_ITEM_TYPE_THAI = TYPE_PREFIX  + ".queryTestTypeThai";
	private static final String TEST_ITEM_TYPE_THAI_DUPLICATES = TYPE_PREFIX  + ".queryTestTypeThaiDuplicates";
	private static final String TEST_ITEM_TYPE_WILDCARDS = TYPE_PREFIX + ".queryTestTypeWildcards";
	private static final String TEST_ITEM_TYPE_CJK_DUPLICATES = TYPE_PREFIX  + ".queryTestTypeCJKDuplicates";

	/**
	 * Builds a suite from every public test method of this class and hands it to
	 * FulltextTestSetup, which is what the runner then executes.
	 */
	public static Test suite() {
		return new FulltextTestSetup(new TestSuite(QueryTests.class));
	}

	public QueryTests() {
		super();
	}

	/**
	 * Named constructor used by JUnit 3 when it creates one test instance per test method.
	 */
	public QueryTests(String name) {
		super(name);
	}
	
	/**
	 * Indexes eleven type-seven items whose tags text mixes letters and digits joined by
	 * underscores, dots, commas, colons or semicolons, or written as one digit run. It then
	 * searches for each exact tag text and expects that item back. The + concatenations are
	 * compile-time constants, so each query string equals the indexed tag string; for example
	 * "700" + "," + "000" is 700,000 on both sides.
	 */
	public void testFindTagsWithNumbers() throws Exception {

		// items and combination
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "rc1" + "candidate", (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "rc1" + "_candidate", (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "rrcwebui" + "_20_" + "beta", (URIReference)null);
		IInformationArtifact it4 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "2.0" + "_rc1" + "candidate", (URIReference)null);
		IInformationArtifact it5 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "2.0" + "rc1" + "candidate", (URIReference)null);
		IInformationArtifact it6 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "200" + "_" + "000", (URIReference)null);
		IInformationArtifact it7 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "4" + "5", (URIReference)null);
		IInformationArtifact it8 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "700" + "," + "000", (URIReference)null);
		IInformationArtifact it9 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "700" + "," + "_000", (URIReference)null);
		IInformationArtifact it10 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "800" + ":" + "300", (URIReference)null);
		IInformationArtifact it11 = createArtifact(TEST_ITEM_TYPE_SEVEN, (String)null, (String)null, (String)null, "54" + ";" + "32", (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		// Each item goes to index alone in a one-element set, with false as the flag, as in every
		// index call of this class.
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);
		service.index(Collections.singleton(it4), false);
		service.index(Collections.singleton(it5), false);
		service.index(Collections.singleton(it6), false);
		service.index(Collections.singleton(it7), false);
		service.index(Collections.singleton(it8), false);
		service.index(Collections.singleton(it9), false);
		service.index(Collections.singleton(it10), false);
		service.index(Collections.singleton(it11), false);
		// One variable is reused for all eleven searches, and each assertion only looks at the
		// search just before it.
		List<IScoredResult> result;
		// The scope array limits every search to type seven, and the type argument is null, so
		// hits are reported as the matching items themselves rather than mapped to another type as
		// in testFindBySharedArtifact.
		result = Arrays.asList(service.find("rc1" + "candidate", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it1, true);
		result = Arrays.asList(service.find("rc1" + "_candidate", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it2, true);
		result = Arrays.asList(service.find("rrcwebui" + "_20_" + "beta", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it3, true);
		result = Arrays.asList(service.find("2.0" + "_rc1" + "candidate", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it4, true);
		result = Arrays.asList(service.find("2.0" + "rc1" + "candidate", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it5, true);
		result = Arrays.asList(service.find("200" + "_" + "000", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it6, true);
		result = Arrays.asList(service.find("4" + "5", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it7, true);
		result = Arrays.asList(service.find("700" + "," + "000", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it8, true);
		result = Arrays.asList(service.find("700" + "," + "_000", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it9, true);
		result = Arrays.asList(service.find("800" + ":" + "300", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it10, true);
		result = Arrays.asList(service.find("54" + ";" + "32", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null));
		assertContains(result, it11, true);
	}
	
	/**
	 * Indexes one item with Thai name and content and calls findRelated with text equal to the
	 * item's own name and null as the second argument; the item must be among the related results.
	 */
	public void testFindThaiArtifactsDuplicates() throws Exception {
		// The name mixes Thai text with one Latin word, and the content string also occurs inside
		// the name, so both fields share text.
		String name = "พัฒนาระบบเพื่อทดสอบ RTC ด้านภาษาไทย";
		String content = "นภาษา" ;
		
		// items and combination
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_THAI_DUPLICATES, name, content, (String)null, (String)null, (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the item
		service.index(Collections.singleton(it1), false);
		// findRelated takes no type or scope, so other indexed items may also come back; only the
		// presence of it1 is checked.
		IScoredResult[] result = service.findRelated(name, null);
		assertContains(Arrays.asList(result), it1, false);
	}
	
	
	/**
	 * Indexes the same two strings twice, once as name and content and once swapped, so every term
	 * must match in the name field of one item and the content field of the other. The terms run
	 * from the Latin word and whole space-separated segments down to fragments shorter than a
	 * segment, a two-character fragment and a prefix ending in *, and each must return both items.
	 */
	public void testFindThaiArtifacts() throws Exception {
		String name = "พัฒนาระบบเพื่อทดสอบ RTC ด้านภาษาไทย";
		String content = "นภาษา" ;
		
		// items and combination
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_THAI, name, content, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_THAI, content, name, (String)null, (String)null, (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		
		String[] andrTerms = new String[] { "RTC", "พัฒนาระบบเพื่อทดสอบ", "ด้านภาษาไทย", "นภาษา", "พัฒนาร", "ระบบ", "พื่อทดสอบ", "าษ", "พัฒนาระบบเพื่*"};
		
		for (String andrTerm: andrTerms) {
			// No scope and no type, so the whole index is searched; other items may appear, but
			// both test items must.
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, null, null));
			assertContains(result, it1, false);
			assertContains(result, it2, false);
		}
	}
	
	/**
	 * Same swap pattern as the Thai test, with a CJK name and with content that wraps a Latin word
	 * between two copies of a short CJK run written partly as a Unicode escape. Queries include
	 * single characters from the start, middle and end of the name.
	 */
	public void testFindCJKArtifacts() throws Exception {
		String name = "吃ㄇㄋㄎㄊ";
		String content = "\u5537ㄏ凹 worldlanguages \u5537ㄏ凹" ;
		
		// items and combination
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_CJK, name, content, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_CJK, content, name, (String)null, (String)null, (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		
		// The last term repeats the whole content string, spaces included, so an unquoted
		// multi-word query is also checked against both items.
		String[] andrTerms = new String[] { "worldlanguages", "吃", "ㄏ凹", "\u5537", "ㄎ", "ㄊ", "\u5537ㄏ凹 worldlanguages \u5537ㄏ凹" };
		
		for (String andrTerm: andrTerms) {
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, null, null));
			assertContains(result, it1, false);
			assertContains(result, it2, false);
		}
	}
	
	/**
	 * Indexes two runs of symbol characters, given as Unicode escapes, with a Latin word between
	 * them; name and content are swapped across two items of the CJK type. Single symbols, runs of
	 * three or four taken from inside the strings, and the Latin word must each find both items.
	 */
	public void testFindJapaneseSymbolsArtifacts() throws Exception {
		String name = "\u2460\u2461\u2462\u2463\u2464\u2465\u2466 pasero \u2467\u2468\u2469\u246A\u246B\u246C\u246D\u246E\u246F\u2470\u2471\u2472\u2473";
		String content = "\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169 \u2170\u2171\u2172\u2173\u2174\u2175\u2176\u2177\u2178\u2179\u2116\u33CD\u2121\u3231\u3232\u3239" ;
		
		// items and combination
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_CJK, name, content, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_CJK, content, name, (String)null, (String)null, (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		
		String[] andrTerms = new String[] { "\u2460", "pasero", "\u2467\u2468\u2469", "\u2172", "\u2173\u2174\u2175", "\u33CD\u2121\u3231\u3232" };
		
		for (String andrTerm: andrTerms) {
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, null, null));
			assertContains(result, it1, false);
			assertContains(result, it2, false);
		}
	}
	
	/**
	 * Single-item CJK counterpart of testFindThaiArtifactsDuplicates: findRelated with the item's
	 * own name must return that item.
	 */
	public void testFindCJKArtifactsDuplicates() throws Exception {
		String name = "吃ㄇㄋㄎㄊ";
		String content = "\u5537ㄏ凹 worldlanguages \u5537ㄏ凹" ;
		
		// items and combination
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_CJK_DUPLICATES, name, content, (String)null, (String)null, (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the item
		service.index(Collections.singleton(it1), false);
		IScoredResult[] result = service.findRelated(name, null);
		assertContains(Arrays.asList(result), it1, false);
	}
	
	/**
	 * Checks ? and * in find queries. it1 holds a sentence in its name and it2 the same sentence
	 * in its content, it3 has only meta text and it4 only tags. Each result is checked with
	 * assertOnlyContainsAll against the items that hold the word; for example freq?uuentlyyz
	 * expects it1 and it2, since ? stands for the one missing q of freqquuentlyyz.
	 */
	public void testWildcardQuery() throws Exception {

		// items whose name, content, meta and tags should match the wildcard queries
		String name1 = "Turn the Open and freqquuentlyyz Closed work|item counts in java.lang.NullPointerException and SCM";
		String content1 = "Turn the Open and freqquuentlyyz Closed work|item counts in java.lang.NullPointerException and SCM";

		// Meta text holds an address-like token with an underscore, an @ and a dotted domain, plus
		// a word later found by prefix; tags hold underscore-joined words, one ending in _1_0.
		String meta1 = "benno_pisero@co.uk findigat";
		String tags3 = "toam_cintral vilodate_1_0";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_WILDCARDS, name1, (String)null, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_WILDCARDS, (String)null, content1, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_WILDCARDS, (String)null, (String)null, meta1, (String)null, (URIReference)null);
		IInformationArtifact it4 = createArtifact(TEST_ITEM_TYPE_WILDCARDS, (String)null, (String)null, (String)null, tags3, (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);
		service.index(Collections.singleton(it4), false);

		// Same string as TEST_ITEM_TYPE_WILDCARDS, passed as the type argument while the scope
		// stays null.
		String testItemType = TYPE_PREFIX + ".queryTestTypeWildcards";
		List<IScoredResult> result;

		// A single ? inside the word must stand for exactly one character.
		result = Arrays.asList(service.find("freq" + "?" + "uuentlyyz", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		// Several ? marks, including a trailing one, each replace one character of freqquuentlyyz.
		result = Arrays.asList(service.find("freq" + "?" + "uuen" + "?" + "lyy" + "?", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		// A ? combined with a trailing * still needs the fixed letters in between to line up.
		result = Arrays.asList(service.find("freq" + "?" + "uuent" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		// A leading ? replaces the first letter, so the pattern does not start with fixed text.
		result = Arrays.asList(service.find("?" + "req" + "?" + "uuentlyyz", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		// A leading * must reach a word whose start is unknown, here matching freqquuentlyyz by
		// its ending.
		result = Arrays.asList(service.find("*" + "entlyyz", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });
		
		result = Arrays.asList(service.find("*" + "entlyy" + "?", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		// Two * separated by fixed text plus a final ? must still match the one word in both
		// items.
		result = Arrays.asList(service.find("*" + "ent" + "*" + "lyy" + "?", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		result = Arrays.asList(service.find("*" + "entlyy" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		// Meta queries keep the @ and the domain: the prefix up to @ plus *, a ? standing in for
		// the @, and a ? standing in for the underscore, each finding only it3.
		result = Arrays.asList(service.find("benno" + "_pisero" + "@" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		result = Arrays.asList(service.find("benno" + "_pisero" + "?" + "co.uk", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		result = Arrays.asList(service.find("benno" + "_pisero" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		result = Arrays.asList(service.find("benno" + "?" + "pisero" + "@" + "co.uk", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		// A trailing * after part of the second meta word must find it3 and no other item.
		result = Arrays.asList(service.find("findig" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		// Tag queries: the underscore-joined prefix with * must find it4, and vilodate* must match
		// the tag vilodate_1_0.
		result = Arrays.asList(service.find("toam" + "_" + "cin" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it4 });

		result = Arrays.asList(service.find("vilodate" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it4 });

		// Without a type, the same patterns search the whole index and must give exactly the same
		// items, so no item from another test may hold these invented words.
		testItemType = null;

		result = Arrays.asList(service.find("freq" + "?" + "uuentlyyz", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		result = Arrays.asList(service.find("freq" + "?" + "uuen" + "?" + "lyy" + "?", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		result = Arrays.asList(service.find("freq" + "?" + "uuent" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		result = Arrays.asList(service.find("?" + "req" + "?" + "uuentlyyz", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		result = Arrays.asList(service.find("*" + "entlyyz", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });
		
		result = Arrays.asList(service.find("*" + "entlyy" + "?", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		result = Arrays.asList(service.find("*" + "ent" + "*" + "lyy" + "?", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		result = Arrays.asList(service.find("*" + "entlyy" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		// Runs of two or three * are accepted and give the same hits as a single *; these variants
		// are only tried without a type.
		result = Arrays.asList(service.find("**" + "entlyy" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		result = Arrays.asList(service.find("***" + "entlyy" + "**", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it1, it2 });

		result = Arrays.asList(service.find("benno" + "_pisero" + "@" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		// Repeated trailing stars after the @ must still match only the meta item.
		result = Arrays.asList(service.find("benno" + "_pisero" + "@" + "**", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		result = Arrays.asList(service.find("benno" + "_pisero" + "@" + "***", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		result = Arrays.asList(service.find("benno" + "_pisero" + "?" + "co.uk", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		result = Arrays.asList(service.find("benno" + "_pisero" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		result = Arrays.asList(service.find("benno" + "?" + "pisero" + "@" + "co.uk", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		result = Arrays.asList(service.find("findig" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it3 });

		result = Arrays.asList(service.find("toam" + "_" + "cin" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it4 });

		result = Arrays.asList(service.find("vilodate" + "*", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it4 });

		// Repeated trailing stars after a tag prefix must behave like a single one.
		result = Arrays.asList(service.find("vilodate" + "**", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it4 });

		result = Arrays.asList(service.find("vilodate" + "***", null, testItemType, null));
		assertOnlyContainsAll(result, new IInformationArtifact[] { it4 });

	}
	
	/**
	 * The query 1.7 must not find the item named 1.7.3, while the full 1.7.3 must find it.
	 */
	public void testFindVersion_English() throws Exception {
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, "1.7.3" , null, (String)null, (String)null, (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);
		
		// index the item
		service.index(Collections.singleton(it1), false);
		
		// do not match "1.7"
		List<IScoredResult> result = Arrays.asList(service.find("1.7", null, null, null));
		assertContainsNot(result, it1);
		
		// match "1.7.3"
		result = Arrays.asList(service.find("1.7.3",  null, null, null));
		assertContains(result, it1, false);
	}

	/**
	 * Sets the default locale to Chinese before indexing and searching a CJK name, and restores
	 * the previous locale in finally, so later tests see the original locale even when an
	 * assertion fails.
	 */
	public void testFindCJKArtifactsByName_Chinese() throws Exception {
		Locale oldLocale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CHINESE);
			String name = "结构化设计方法";
			IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, name , null, (String)null, (String)null, (URIReference)null);
			IFullTextService service = (IFullTextService)getService(IFullTextService.class);
			service.index(Collections.singleton(it1), false);
			
			List<String> queryTerms = new ArrayList<String>();
			// With a CJK analyzer, a span from inside the name and a single character are also
			// expected to match. Without one, only the leading three-character prefix is queried,
			// so the test runs on either setup.
			Analyzer cjkAnalyzer = IndexManagerImpl.getInstance().getCJKAnalyzer();
			if (cjkAnalyzer != null) {
				queryTerms.add("构化设计");
				queryTerms.add("设");
			}
			queryTerms.add("结构化");
			String testItemType = null;
			for (String queryTerm: queryTerms) {
				// The first pass uses no scope and no type, searching the whole index.
				List<IScoredResult> result = Arrays.asList(service.find(queryTerm, null, testItemType, null));
				assertContains(result, it1, false);
			}
			
			testItemType = TEST_ITEM_TYPE_ONE;
			for (String queryTerm: queryTerms) {
				// The second pass repeats each query with scope and type both set to type one;
				// only it1 is checked.
				List<IScoredResult> result = Arrays.asList(service.find(queryTerm, new String[] { testItemType }, testItemType, null));
				assertContains(result, it1, false);
			}
		} finally {
			Locale.setDefault(oldLocale);
		}
	}

	/**
	 * Japanese counterpart, with the default locale set to Japanese and restored in finally. With
	 * a CJK analyzer the query is a span with * on both sides; without one only the leading five
	 * characters are queried.
	 */
	public void testFindCJKArtifactsByName_Japanese() throws Exception {
		Locale oldLocale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPANESE);
			String name = "構造化設計による開発支援環境の構築";
			IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, name , null, (String)null, (String)null, (URIReference)null);
			IFullTextService service = (IFullTextService)getService(IFullTextService.class);
			service.index(Collections.singleton(it1), false);
			
			List<String> queryTerms = new ArrayList<String>();
			Analyzer cjkAnalyzer = IndexManagerImpl.getInstance().getCJKAnalyzer();
			if (cjkAnalyzer != null) {
				queryTerms.add("*造化*");
			}
			queryTerms.add("構造化設計");
			String testItemType = null;
			for (String queryTerm: queryTerms) {
				List<IScoredResult> result = Arrays.asList(service.find(queryTerm, null, testItemType, null));
				assertContains(result, it1, false);
			}
			
			testItemType = TEST_ITEM_TYPE_ONE;
			for (String queryTerm: queryTerms) {
				List<IScoredResult> result = Arrays.asList(service.find(queryTerm, new String[] { testItemType }, testItemType, null));
				assertContains(result, it1, false);
			}
		} finally {
			Locale.setDefault(oldLocale);
		}
	}

	/**
	 * Tests the relative scores of two items matching a multi-term query.
	 */
	public void testFindArtifactsAfterCombiningSpanNearQuery() throws Exception {

		String name1 = "[CCM] Trace plan loading with Smarter Server scenario monitoring";
		String name2 = "[CCM] Investigate potential plan loading performance improvements for plans that use tree views";
        String content1 = "Adoption Item 291264 describes the support that has been added in Foundation for performance monitoring user scenarios. We should adopt this support to " +
        		"capture information about plan loading. According to the discussion in the adoption item, we should be able to break down the loading to get a picture like this:" + 
            	"START Load Plan" + 
            	"  START Load Plan Configuration" + 
            	"  END Load Plan Configuration" + 
            	"  START Load Work Items" + 
            	"  END Load Work Items" + 
            	"  START Load Linked Work Items" + 
            	"   END Load Linked Work Items" + 
            	"END Load Plan";
        String content2 = "A significant amount of the time required to open a plan is spent on the server computing workitems and the links between them." + 
        "This work item tracks our effort to optimize the time spent to query, fetch, and marshall workitem details from the server for the plan editor.";
        String tags1= "smarterserver" + " " + "plan_loading" + " " + "rcsserviceability";
        String tags2= "planning" + " " + "rcsperformance" + " " + "perf501" + " " + "rcsfocus5" + " " + "systems";

		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, name1, content1, (String)null, tags1, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_TWO, name2, content2, (String)null, tags2, (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);

		// The query words are adjacent in it2's name. it1 has plan loading in its name and in its
		// underscore-joined tag, but performance only in its content. The assertion below expects
		// it1 to score lower.
		String searchTerm = "plan loading performance";
		long scoreA, scoreB;
		List<IScoredResult> result = Arrays.asList(service.find(searchTerm, null, null, null));
		assertContains(result, it1, false);
		assertContains(result, it2, false);
		// Ranking order is not assumed: the first result's name decides which of the first two
		// results is it1 (scoreA) and which is it2 (scoreB). Both reads assume these two items are
		// the first two results.
		String resultName = result.get(0).getResult().getName();
		if (resultName.equals(name1)){
			scoreA = (result.get(0)).getScore();
			scoreB = (result.get(1)).getScore();
		} else {
			scoreA = (result.get(1)).getScore();
			scoreB = (result.get(0)).getScore();
		}
		// Scores are long values, compared strictly, so equal scores fail the test.
		assertTrue( scoreA < scoreB);
	}

	/**
	 * Indexes one sentence as the name of three items of types one, two and three. It then checks
	 * single words, base forms, case, camel-case parts, the initials npe, quoted phrases and a
	 * dotted qualified class name, first against the whole index and then against type one only.
	 */
	public void testFindArtifactsByName() throws Exception {
		String name = "Turn the Open and Closed work|item counts in java.lang.NullPointerException and SCM";
		
		// items and combination
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, name, (String)null, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_TWO, name, (String)null, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_THREE, name, (String)null, (String)null, (String)null, (URIReference)null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);

		// the index names
		List<String> andrTerms = new ArrayList<String>();
		// close and count must match Closed and counts, and npe must match NullPointerException
		// through its camel-case initials, as in open npe and count null pointer exception.
		andrTerms.addAll(Arrays.asList(new String[] { "NullPointerException", "turn", "close",
				"count", "counts", "work", "item", "open" + " " + "close", "open" + " " + "npe", "count" + " " + "null" + " " + "pointer" + " " + "exception" }));
		
		// camel cased primary name fully
		andrTerms.add("java.lang" + ".NullPointerException");
		
		// primary name with puncation and quotes
		andrTerms.add("\"Turn the Open and Closed work|item counts\"");
		
		// primary name with quotes
		andrTerms.add("\"" + "Open" + " and " + "Closed" + "\"");

		// primary name with invalid order, should not match
		String invalidOrderName = "\"" + "open" + " " + "work" + "|" + "item" + "\"";
		
		// no result on no match
		String noMatch = "\"SibarCaraMidal\"";
		
		// NULL testItemType
		String testItemType = null;
		
		// test each term
		for (String andrTerm: andrTerms) {
			// Every accepted term must find all three items whatever their type. The quoted phrase
			// keeps the | between work and item. The quoted open work|item must find nothing,
			// because those words are not adjacent in that order in the name, and the invented
			// quoted word must find nothing either.
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, testItemType, null));
			assertContains(result, it1, false);
			assertContains(result, it2, false);
			assertContains(result, it3, false);
		}
		
		// no results on invalid order
		assertTrue(Arrays.asList(service.find(invalidOrderName,  null, testItemType, null)).isEmpty());
		
		// no results on no match
		assertTrue(Arrays.asList(service.find(noMatch,  null, testItemType, null)).isEmpty());
		
		// with test item type restriction
		testItemType = TEST_ITEM_TYPE_ONE;
		
		// test each term
		for (String andrTerm: andrTerms) {
			// With scope and type both type one, only it1 is asserted, and the two negative
			// queries that follow must still return empty arrays.
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  new String[] { testItemType }, testItemType, null));
			assertContains(result, it1, false);
		}
		
		// no results on invalid order
		assertTrue(Arrays.asList(service.find(invalidOrderName,  new String[] { testItemType }, testItemType, null)).isEmpty());
		
		// no results on no match
		assertTrue(Arrays.asList(service.find(noMatch,  new String[] { testItemType }, testItemType, null)).isEmpty());

	}
	
	/**
	 * Builds two type-one container references with URIs from the id counter and gives each to one
	 * type-two item. A FIND_BY_CONTAINER_REFERENCE search listing both references must return both
	 * items, one from each container.
	 */
	public void testFindArtifactsByContainer() throws Exception {
		String name = "Turn the Open and Closed work|item counts in java.lang.NullPointerException and SCM";
		String contName = "Source code management summary";
		String cont = "The content of this source code management";

		URIReference containerRef1 = new URIReference(contName, cont, TEST_ITEM_TYPE_ONE, new URI(String.valueOf(getIdCounter())));
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_TWO, name, (String)null, (String)null, (String)null, containerRef1);
		
		URIReference containerRef2 = new URIReference(contName, cont, TEST_ITEM_TYPE_ONE, new URI(String.valueOf(getIdCounter())));
		// it2's own text is the container's name and details strings, while it1 carries the
		// unrelated sentence.
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_TWO, contName, cont, (String)null, (String)null, containerRef2);

		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);

		// combine search options
		IFullTextService.SearchOptions sCont = new IFullTextService.SearchOptions();
		sCont.searchType = IFullTextService.SearchType.FIND_BY_CONTAINER_REFERENCE;
		sCont.containerReferences = new URIReference[] {containerRef1, containerRef2};
		// search takes its whole request from the options object; no query text is set, only the
		// search type and the references.
		IScoredResult[] result = service.search(sCont);
		
		// should find both items from the 2 containers
		assertContains(Arrays.asList(result), it1, false);
		assertContains(Arrays.asList(result), it2, false);
	}
	
	/**
	 * Content counterpart of testFindArtifactsByName, with content made of the sentence, a line
	 * break and a second sentence. NPE in upper case is also queried on its own, and the quoted
	 * phrase here ends with a space inside the quotes and must still match.
	 */
	public void testFindArtifactsByContent() throws Exception {
		String content = "Turn the Open and Closed work|item counts in java.lang.NullPointerException\n" +
			"and SCM and I would have expected the same in the contributor headers.";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, (String)null, content, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_TWO, (String)null, content, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_THREE, (String)null, content, (String)null, (String)null, (URIReference)null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);

		// the index terms
		List<String> andrTerms = new ArrayList<String>();
		andrTerms.addAll(Arrays.asList(new String[] { "turn", "close", "count", "counts", "work", "item", 
				"open" + " " + "close", "open" + " " + "npe",
				"count" + " " + "null" + " " + "pointer" + " " + "exception",
				"NullPointerException", "NPE" }));
		
		// camel cased primary name fully
		andrTerms.add("java.lang" + ".NullPointerException");
		
		// primary name with puncation and quotes
		andrTerms.add("\"Turn the Open and Closed work|item counts \"");
		
		// primary name with quotes
		andrTerms.add("\"" + "Open" + " and " + "Closed" + "\"");

		// primary name with invalid order, should not match
		String invalidOrderName = "\"" + "open" + " " + "work" + "|" + "item" + "\"";
		
		// no result on no match
		String noMatch = "\"SibarCaraMidal\"";
		
		// NULL testItemType
		String testItemType = null;
		
		// test each term
		for (String andrTerm: andrTerms) {
			// All three items must match each term with no scope; after the loop, the
			// invalid-order and invented phrases must return nothing.
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, testItemType, null));
			assertContains(result, it1, false);
			assertContains(result, it2, false);
			assertContains(result, it3, false);
		}
		
		// no results on invalid order
		assertTrue(Arrays.asList(service.find(invalidOrderName,  null, testItemType, null)).isEmpty());
		
		// no results on no match
		assertTrue(Arrays.asList(service.find(noMatch,  null, testItemType, null)).isEmpty());
		
		// with test item type restriction
		testItemType = TEST_ITEM_TYPE_ONE;
		
		// test each term
		for (String andrTerm: andrTerms) {
			// Restricted to type one by scope and type, so only it1 can be checked as present.
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  new String[] { testItemType }, testItemType, null));
			assertContains(result, it1, false);
		}
		
		// no results on invalid order
		assertTrue(Arrays.asList(service.find(invalidOrderName,  new String[] { testItemType }, testItemType, null)).isEmpty());
		
		// no results on no match
		assertTrue(Arrays.asList(service.find(noMatch,  new String[] { testItemType }, testItemType, null)).isEmpty());

	}
	
	/**
	 * Content starts with a short dotted token and blank lines, and the quoted two-word phrase on
	 * the last line must still find all three items.
	 */
	public void testFindArtifactsByContentWithDot() throws Exception {
		String content = "i4.fu\n " +
			"\n ClearCase Label";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, (String)null, content, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_TWO, (String)null, content, (String)null, (String)null, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_THREE, (String)null, content, (String)null, (String)null, (URIReference)null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);
		
		// the index terms
		List<String> andrTerms = new ArrayList<String>();
		
		// primary name with puncation and quotes
		andrTerms.add("\"ClearCase Label" + "\"");
		
		// NULL testItemType
		String testItemType = null;
		
		// test each term
		for (String andrTerm: andrTerms) {
			// The single quoted phrase is checked across all types, then under the type-one
			// restriction.
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, testItemType, null));
			assertContains(result, it1, false);
			assertContains(result, it2, false);
			assertContains(result, it3, false);
		}
		
		// with test item type restriction
		testItemType = TEST_ITEM_TYPE_ONE;
		
		// test each term
		for (String andrTerm: andrTerms) {
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  new String[] { testItemType }, testItemType, null));
			assertContains(result, it1, false);
		}
	}
	
	/**
	 * Meta text of three items is searched by a lower-case word, two upper-case words, the whole
	 * address-like token, its local part split at the underscore into two separate words, and
	 * quoted forms. Each search runs with and without the type-one restriction.
	 */
	public void testFindArtifactsByMeta() throws Exception {
		String meta = "jane_roe@mail.example Unassigned@localhost Agile Planning RESOLVED WORKSFORME enhancement P4";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, (String)null, (String)null, meta, (String)null, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_TWO, (String)null, (String)null, meta, (String)null, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_THREE, (String)null, (String)null, meta, (String)null, (URIReference)null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);

		// the index terms
		List<String> andrTerms = new ArrayList<String>();
		andrTerms.addAll(Arrays.asList(new String[] { "unassigned", "RESOLVED" + " " + "WORKSFORME",
				"jane_roe@mail.example", "jane" + " " + "roe" }));
		
		// primary name with puncation and quotes
		andrTerms.add("\"Unassigned@localhost" + "\"");
		
		// primary name with quotes
		andrTerms.add("\"" + "RESOLVED" + " " + "WORKSFORME" + "\"");
		
		// NULL testItemType
		String testItemType = null;
		
		// test each term
		for (String andrTerm: andrTerms) {
			// Each meta term must find all three items; no negative query is checked in this test.
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, testItemType, null));
			assertContains(result, it1, false);
			assertContains(result, it2, false);
			assertContains(result, it3, false);
		}
		
		// with test item type restriction
		testItemType = TEST_ITEM_TYPE_ONE;

		// test each term
		for (String andrTerm: andrTerms) {
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  new String[] { testItemType }, testItemType, null));
			assertContains(result, it1, false);
		}
	}

	/**
	 * Tag-only items. The query work is expected to find the tag workitem, so a tag is also
	 * matched by its leading part, and the invented quoted word must return nothing.
	 */
	public void testFindArtifactsByTags() throws Exception {
		String tags = "workitem planning scm";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, (String)null, (String)null, (String)null, tags, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_TWO, (String)null, (String)null, (String)null, tags, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_THREE, (String)null, (String)null, (String)null, tags, (URIReference)null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);

		// the index terms
		List<String> andrTerms = new ArrayList<String>();
		andrTerms.addAll(Arrays.asList(new String[] { "work", "workitem", "planning" }));
		
		// primary name with quotes
		andrTerms.add("\"" + "workitem" + "\"");
		
		// no result on no match
		String noMatch = "\"SibarCaraMidal\"";
		
		// NULL testItemType
		String testItemType = null;
		
		// test each term
		for (String andrTerm: andrTerms) {
			// Every tag term must return all three items without a type, then it1 under type one.
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, testItemType, null));
			assertContains(result, it1, false);
			assertContains(result, it2, false);
			assertContains(result, it3, false);
		}
		// no results on no match
		assertTrue(Arrays.asList(service.find(noMatch,  null, testItemType, null)).isEmpty());
		
		// with test item type restriction
		testItemType = TEST_ITEM_TYPE_ONE;

		// test each term
		for (String andrTerm: andrTerms) {
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  new String[] { testItemType }, testItemType, null));
			assertContains(result, it1, false);
		}
		// no results on no match
		assertTrue(Arrays.asList(service.find(noMatch,  new String[] { testItemType }, testItemType, null)).isEmpty());
	}
	
	/**
	 * Requires exactly one result for scalability across the whole index, so no other indexed item
	 * may contain that word and the tagged item must not be reported twice.
	 */
	public void testFindArtifactsByScalabilityInTags() throws Exception {
		String tags = "scalability planning";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, (String)null, (String)null, (String)null, tags, (URIReference)null);
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the item
		service.index(Collections.singleton(it1), false);

		// the index term
		String andrTerm = "scalability";
		
		// NULL testItemType
		String testItemType = null;
		
		// test the term
		List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, testItemType, null));
		// Counting results rather than checking membership makes this the only exact-size check in
		// the test.
		assertEquals(1, result.size());
	}
	
	/**
	 * The camel-case name FeelFullyManager must be found by the exact name, all lower case, the
	 * initials FFM in either case, and the three words split apart with spaces in either case.
	 */
	public void testFindArtifactsByCamelCase() throws Exception {
		String name = "FeelFullyManager";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, name, (String)null, (String)null, (String)null, (URIReference)null);

		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the item
		service.index(Collections.singleton(it1), false);
		
		// the index terms
		List<String> andrTerms = new ArrayList<String>();
		andrTerms.addAll(Arrays.asList(new String[] { "FeelFullyManager", "feelfullymanager", "FFM", "ffm","Feel Fully Manager", "feel fully manager"}));
		
		// NULL testItemType
		String testItemType = null;
		
		// test each term
		for (String andrTerm: andrTerms) {
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  null, testItemType, null));
			assertContains(result, it1, false);
		}
		
		// with test item type restriction
		testItemType = TEST_ITEM_TYPE_ONE;

		// test each term
		for (String andrTerm: andrTerms) {
			List<IScoredResult> result = Arrays.asList(service.find(andrTerm,  new String[] { testItemType }, testItemType, null));
			assertContains(result, it1, false);
		}

	}

	/**
	 * Nothing of the unindexed type is indexed, so text and duplicate searches scoped to it must
	 * return empty arrays. The two by-reference lookups on a reference built here, never indexed,
	 * are expected to throw AssertionFailedException.
	 */
	public void testFindUnindexedArtifact() throws Exception {

		IFullTextService service = (IFullTextService) getService(IFullTextService.class);

		// unindexed type
		String testItemType = TEST_ITEM_TYPE_UNINDEXED;

		// reference unindexed item
		URIReference refUnindexed = new URIReference("foo", "bar", testItemType, new URI(String.valueOf(incIdCounter())));

		// test on unindexed
		// test find with search term
		List<IScoredResult> result = Arrays.asList( service.find("foo",  new String[] { testItemType }, testItemType, null));
		assertTrue(result.isEmpty());
		
		// test find with duplicate
		result = Arrays.asList(service.findDuplicate("foo", "bar", testItemType, new String[] { testItemType }, null));
		assertTrue(result.isEmpty());

		// Each flag records whether the expected exception was seen; it is reset before each try,
		// so one throwing call cannot satisfy a later check.
		boolean warningThrown = false;
		try {
			// test find duplicate by reference, expect an exception since unindexed
			service.findDuplicateByReference(refUnindexed.getURI().toString(), null, null, refUnindexed.getType(), new String[] { refUnindexed.getType() }, null).hashCode();
		} catch (AssertionFailedException e) {
			warningThrown = true;
		}
		assertTrue("Missing exception!", warningThrown);

		warningThrown = false;
		try {
			// test find related by reference, expect an exception since unindexed
			service.findRelatedByReference(refUnindexed.getURI().toString(), refUnindexed.getType());
		} catch (AssertionFailedException e) {
			warningThrown = true;
		}
		assertTrue("Missing exception!", warningThrown);

		// The repeated findRelatedByReference call checks that the exception is raised again on a
		// second call, not only the first time.
		warningThrown = false;
		try {
			// test find related by reference again, expect an exception since unindexed
			service.findRelatedByReference(refUnindexed.getURI().toString(), refUnindexed.getType());
		} catch (AssertionFailedException e) {
			warningThrown = true;
		}
		assertTrue("Missing exception!", warningThrown);
	}

	/**
	 * Four items with identical text across three types. A related search from it1's reference
	 * must return the other three whatever their type, and must leave out it1 itself.
	 */
	public void testFindRelatedByReference() throws Exception {
		String name = "Source code management summary";
		String cont = "The content of this source code management";
		String tags = "scm";
		String meta = "max_sample@mail.example SourceCode RESOLVED FIXED task P3";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_ONE, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_TWO, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it4 = createArtifact(TEST_ITEM_TYPE_THREE, name, cont, meta, tags, (URIReference)null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);
		service.index(Collections.singleton(it4), false);
		
		// The reference is given as the URI string and the type of it1's id, the same pair that
		// createArtifact assigned.
		List<IScoredResult> result = Arrays.asList(service.findRelatedByReference(it1.getId().getURI().toString(), it1.getId().getType()));
		assertContains(result, it2, false);
		assertContains(result, it3, false);
		assertContains(result, it4, false);
		assertContainsNot(result, it1);
	}
	
	/**
	 * A related search from plain text, with the shared name and the tag as the second argument,
	 * must return all four items, it1 included, since no reference item is excluded here.
	 */
	public void testFindRelatedByText() throws Exception {
		String name = "Source code management summary";
		String cont = "The content of this source code management";
		String tags = "scm";
		String meta = "max_sample@mail.example SourceCode RESOLVED FIXED task P3";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_ONE, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_TWO, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it4 = createArtifact(TEST_ITEM_TYPE_THREE, name, cont, meta, tags, (URIReference)null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);
		service.index(Collections.singleton(it4), false);
		
		List<IScoredResult> result = Arrays.asList(service.findRelated("Source code management summary", "scm"));
		assertContains(result, it1, false);
		assertContains(result, it2, false);
		assertContains(result, it3, false);
		assertContains(result, it4, false);
	}

	/**
	 * A duplicate search from it1's reference, limited to type one by both the type argument and
	 * the scope, must return it2. It must not return it1 itself or the items of types two and
	 * three, which have the same text.
	 */
	public void testFindDuplicateByReference() throws Exception {
		String name = "Source code management summary";
		String cont = "The content of this source code management";
		String tags = "scm";
		String meta = "max_sample@mail.example SourceCode RESOLVED FIXED task P3";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, name, cont, meta, tags,(URIReference) null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_ONE, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_TWO, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it4 = createArtifact(TEST_ITEM_TYPE_THREE, name, cont, meta, tags, (URIReference)null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);
		service.index(Collections.singleton(it4), false);
		
		// The null name and content arguments leave the comparison to the indexed text of it1;
		// testFindModifiedDuplicateByReference passes text instead.
		List<IScoredResult> result = Arrays.asList(service.findDuplicateByReference(it1.getId().getURI().toString(), null, null, it1.getId().getType(), new String[] { it1.getId().getType() }, null));
		assertContains(result, it2, true);
		assertContainsNot(result, it1);
		assertContainsNot(result, it3);
		assertContainsNot(result, it4);
	}

	/**
	 * Passing name or content text to findDuplicateByReference changes what is compared. With pico
	 * and bello, it2 is found. With quadruator as name only or as content only, it3 is found and
	 * it1 and it2 are not, so the supplied text replaces it1's stored text for matching.
	 */
	public void testFindModifiedDuplicateByReference() throws Exception {
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_SIX, "pico", "bello", (String) null, (String) null, (URIReference) null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_SIX, "pico", "bello", (String) null, (String) null, (URIReference) null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_SIX, "quadruator", "quadruator", (String) null, (String) null, (URIReference) null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);
		
		List<IScoredResult> result = Arrays.asList(service.findDuplicateByReference(it1.getId().getURI().toString(), "pico", "bello", it1.getId().getType(), new String[] { it1.getId().getType() }, null));
		assertContains(result, it2, true);
		assertContainsNot(result, it1);

		result = Arrays.asList(service.findDuplicateByReference(it1.getId().getURI().toString(), "quadruator", null, it1.getId().getType(), new String[] { it1.getId().getType() }, null));
		assertContains(result, it3, true);
		assertContainsNot(result, it1);
		assertContainsNot(result, it2);

		result = Arrays.asList(service.findDuplicateByReference(it1.getId().getURI().toString(), null, "quadruator", it1.getId().getType(), new String[] { it1.getId().getType() }, null));
		assertContains(result, it3, true);
		assertContainsNot(result, it1);
		assertContainsNot(result, it2);
	}
	
	public void testFindDuplicateByText() throws Exception {
		String name = "Source code management summary";
		String cont = "The content of this source code management";
		String tags = "scm";
		String meta = "max_sample@mail.example SourceCode RESOLVED FIXED task P3";
		
		IInformationArtifact it1 = createArtifact(TEST_ITEM_TYPE_ONE, name, cont, meta, tags,(URIReference) null);
		IInformationArtifact it2 = createArtifact(TEST_ITEM_TYPE_ONE, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it3 = createArtifact(TEST_ITEM_TYPE_TWO, name, cont, meta, tags, (URIReference)null);
		IInformationArtifact it4 = createArtifact(TEST_ITEM_TYPE_THREE, name, cont, meta, tags, (URIReference)null);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index the items
		service.index(Collections.singleton(it1), false);
		service.index(Collections.singleton(it2), false);
		service.index(Collections.singleton(it3), false);
		service.index(Collections.singleton(it4), false);
		
		// A text duplicate search with type one as both type and scope returns both type-one items
		// and neither of the other types.
		List<IScoredResult> result = Arrays.asList(service.findDuplicate("Source code management summary", "scm", TEST_ITEM_TYPE_ONE, new String[] { TEST_ITEM_TYPE_ONE }, null));
		assertContains(result, it1, true);
		assertContains(result, it2, true);
		assertContainsNot(result, it3);
		assertContainsNot(result, it4);
	}

	/**
	 * itA has no container, itB sits in a type-one container and itC in a type-two container, all
	 * with the same text. A related search from itA must return both contained items with their
	 * container references intact.
	 */
	public void testFindContainer() throws Exception {
		String name = "Source code management summary";
		String cont = "The content of this source code management";
		String tags = "scm";
		String meta = "max_sample@mail.example SourceCode RESOLVED FIXED task P3";
		
		IInformationArtifact itA = createArtifact(TEST_ITEM_TYPE_ONE, name, cont, meta, tags,(URIReference) null);

		// container for itB
		URIReference containerRef1 = new URIReference(name, cont, TEST_ITEM_TYPE_ONE, new URI(String.valueOf(getIdCounter())));
		IInformationArtifact itB = createArtifact(TEST_ITEM_TYPE_TWO, name, cont, meta, tags, containerRef1);

		// container for itC
		URIReference containerRef2 = new URIReference(name, cont, TEST_ITEM_TYPE_TWO, new URI(String.valueOf(getIdCounter())));
		IInformationArtifact itC = createArtifact(TEST_ITEM_TYPE_THREE, name, cont, meta, tags, containerRef2);
		
		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// index all items
		service.index(Collections.singleton(itA), false);
		service.index(Collections.singleton(itB), false);
		service.index(Collections.singleton(itC), false);

		// find items related to itA
		List<IScoredResult> results = Arrays.asList(service.findRelatedByReference(itA.getId().getURI().toString(), itA.getId().getType()));
		
		// assert result set contains an unmodified copy of the container data
		boolean c1Found = false;
		boolean c2Found = false;
		for (IScoredResult result : results) {
			// A result with containers must have exactly one. When it equals one of the
			// references, its type, name and details are each compared as well, so the container
			// data must come back from the index unchanged; results without containers are
			// skipped.
			URIReference[] conts = result.getContainers();
			if (conts != null && conts.length != 0) {
				assertTrue(conts.length == 1);
				URIReference container = conts[0];
				if (container.equals(containerRef1)) {
					c1Found = true;
					assertTrue(container.getType().equals(containerRef1.getType()));
					assertTrue(container.getName().equals(containerRef1.getName()));
					assertTrue(container.getDetails().equals(containerRef1.getDetails()));
				} else if (container.equals(containerRef2)) {
					c2Found = true;
					assertTrue(container.getType().equals(containerRef2.getType()));
					assertTrue(container.getName().equals(containerRef2.getName()));
					assertTrue(container.getDetails().equals(containerRef2.getDetails()));
				}
			}
		}
		
		// Both flags must be set, so each contained item has to appear among the related results.
		assertTrue("Did not find container 1", c1Found);
		assertTrue("Did not find container 2", c2Found);
	}

	/**
	 * Indexes two items of types one and two, then one type-three attachment id twice, first
	 * inside artifact1 and then inside artifact2.
	 */
	public void testFindBySharedArtifact() throws Exception {

		IFullTextService service = (IFullTextService)getService(IFullTextService.class);
		
		// Create two artifacts
		IInformationArtifact artifact1 = createArtifact(TEST_ITEM_TYPE_ONE, "testFindBySharedArtifact", (String)null, (String)null, (String)null, (URIReference)null);
		IInformationArtifact artifact2 = createArtifact(TEST_ITEM_TYPE_TWO, "testFindBySharedArtifact", (String)null, (String)null, (String)null, (URIReference)null);
		service.index(Collections.singleton(artifact1), false);
		service.index(Collections.singleton(artifact2), false);
		
		// indexed shared attachment, contained in artifact1
		int sharedId = incIdCounter();
		// This createArtifact overload takes an explicit id, so both attachments get sharedId.
		IInformationArtifact attachment1 = createArtifact(sharedId, TEST_ITEM_TYPE_THREE, "testFindBySharedArtifact", (String)null, (String)null, (String)null, artifact1.getId());
		service.index(Collections.singleton(attachment1), false);
		
		// same attachment id, contained in artifact2
		IInformationArtifact attachment2 = createArtifact(sharedId, TEST_ITEM_TYPE_THREE, "testFindBySharedArtifact", (String)null, (String)null, (String)null, artifact2.getId());
		service.index(Collections.singleton(attachment2), false);

		// NULL search scope and test type
		String[] scope = null;
		String testItemType = null;
		
		List<IScoredResult> result = Arrays.asList(service.find("testFindBySharedArtifact", scope, testItemType, null));
		// An unrestricted search gives three results, not four: the two attachments with the
		// shared id yield a single result.
		assertTrue(result.size() == 3);
		assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2, attachment2 });

		// NULL search scope, test type TEST_ITEM_TYPE_ONE
		scope = null;
		testItemType = TEST_ITEM_TYPE_ONE;
		
		// With a type but no scope, each hit is reported as an item of that type. Type one gives
		// only artifact1, type two only artifact2, and type three only the attachment.
		result = Arrays.asList(service.find("testFindBySharedArtifact", scope, testItemType, null));
		assertTrue(result.size() == 1);
		assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1 });

		// NULL search scope, test type TEST_ITEM_TYPE_TWO
		scope = null;
		testItemType = TEST_ITEM_TYPE_TWO;
		
		result = Arrays.asList(service.find("testFindBySharedArtifact", scope, testItemType, null));
		assertTrue(result.size() == 1);
		assertOnlyContainsAll(result, new IInformationArtifact[] { artifact2 });
		
		// NULL search scope, test type TEST_ITEM_TYPE_THREE
		scope = null;
		testItemType = TEST_ITEM_TYPE_THREE;
		
		result = Arrays.asList(service.find("testFindBySharedArtifact", scope, testItemType, null));
		assertTrue(result.size() == 1);
		assertOnlyContainsAll(result, new IInformationArtifact[] { attachment2 });

		// search scope TEST_ITEM_TYPE_ONE, test type null
		scope = new String[] { TEST_ITEM_TYPE_ONE };
		testItemType = null;
		
		// A type-one scope with no type finds only artifact1, the one item of that type.
		result = Arrays.asList(service.find("testFindBySharedArtifact", scope, testItemType, null));
		assertTrue(result.size() == 1);
		assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1 });

		// search scope TEST_ITEM_TYPE_THREE, test type TEST_ITEM_TYPE_ONE
		scope = new String[] { TEST_ITEM_TYPE_THREE };
		testItemType = TEST_ITEM_TYPE_ONE;
		
		// Scope type three with type one still yields artifact1. The attachment hit is mapped to
		// its type-one container artifact1 even though the attachment was indexed a second time
		// inside artifact2.
		result = Arrays.asList(service.find("testFindBySharedArtifact", scope, testItemType, null));
		assertTrue(result.size() == 1);
		assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1 });

		// search scope TEST_ITEM_TYPE_ONE, test type TEST_ITEM_TYPE_ONE
		scope = new String[] { TEST_ITEM_TYPE_ONE };
		testItemType = TEST_ITEM_TYPE_ONE;
		
		result = Arrays.asList(service.find("testFindBySharedArtifact", scope, testItemType, null));
		assertTrue(result.size() == 1);
		assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1 });
	}

	/**
	 * A type-four item and a type-five child of it both hold an invented word. Constrained to type
	 * four, the single result's score must equal the sum of the two unconstrained scores; for
	 * example, unconstrained scores of 30 and 12 must give 42 when constrained.
	 */
	public void testSumScoreDueToMultiArtifactHit() throws Exception {

		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// Create one artifact and one attachment sharing the same term
		String term = "parabarala";
		
		IInformationArtifact artifact1 = createArtifact(TEST_ITEM_TYPE_FOUR, "testIncreasedScoreDueToMultiArtifactHit videomala " + term, "puuubaba", (String)null, (String)null, (URIReference)null);

		// index the item and the attachment linked to the item
		service.index(Collections.singleton(artifact1), false);
		// The attachment gets artifact1's id as its container, which is what lets its hit count
		// toward artifact1 under the type-four constraint.
		IInformationArtifact attachment1 = createArtifact(TEST_ITEM_TYPE_FIVE, "testIncreasedScoreDueToMultiArtifactHit tralala " + term, "lilalaune", (String)null, (String)null, artifact1.getId());
		service.index(Collections.singleton(attachment1), false);

		// search for the term, constraintType matches the type of the artifact
		String[] scope = new String[] { TEST_ITEM_TYPE_FOUR, TEST_ITEM_TYPE_FIVE };
		String testItemType = TEST_ITEM_TYPE_FOUR;
		
		List<IScoredResult> result;
		// search should return only one result (artifact1)
		result = Arrays.asList(service.find(term, scope, testItemType, null));
		// Both items are in scope, but the type constraint folds the attachment hit into
		// artifact1, leaving one result.
		assertTrue(result.size() == 1);
		long singleScore = result.get(0).getScore();

		// no type constraint
		testItemType = null;
		
		// search should hit the item type four and item type five artifacts
		result = Arrays.asList(service.find(term, scope, testItemType, null));
		assertTrue(result.size() == 2);
		// The order of the two results does not matter, since only their sum is used.
		long sumScore = result.get(0).getScore() + result.get(1).getScore();
		
		// the constrained score is the sum of the individual scores
		assertEquals(singleScore, sumScore);
	}
	
	/**
	 * A type-four parent without the word and two type-five children that hold it, one in content
	 * and one as its name. Constrained to type four, the single result's score must equal the
	 * highest child score, not their sum; for example, child scores of 30 and 12 give 30.
	 */
	public void testMaxScoreDueToMultiChildArtifactHit() throws Exception {

		IFullTextService service = (IFullTextService)getService(IFullTextService.class);

		// Create one artifact and two attachments containing the same term
		String term = "knblbbl";
		
		IInformationArtifact artifact1 = createArtifact(TEST_ITEM_TYPE_FOUR, "testMaxScoreDueToMultiChildArtifactHit", (String)null, (String)null, (String)null, (URIReference)null);

		// indexed artifact
		service.index(Collections.singleton(artifact1), false);
		IInformationArtifact attachment1 = createArtifact(TEST_ITEM_TYPE_FIVE, "testMaxScoreDueToMultiChildArtifactHit milalaune", term, (String)null, (String)null, artifact1.getId());
		service.index(Collections.singleton(attachment1), false);
		IInformationArtifact attachment2 = createArtifact(TEST_ITEM_TYPE_FIVE, term, (String)null, (String)null, (String)null, artifact1.getId());
		service.index(Collections.singleton(attachment2), false);

		// search for the term without type constraint
		String[] scope = new String[] { TEST_ITEM_TYPE_FOUR, TEST_ITEM_TYPE_FIVE };
		String testItemType = null;
		
		// search should hit the attachments of type five
		long difMaxScore = 0L;
		// Starting from zero, the loop keeps the largest score returned without a constraint; an
		// empty result would leave it at zero and fail the size check below.
		for (IScoredResult res : service.find(term, scope, testItemType, null))
			difMaxScore = Math.max(difMaxScore, res.getScore());

		// search for the term, constraintType matches the type of the artifact
		scope = new String[] { TEST_ITEM_TYPE_FOUR, TEST_ITEM_TYPE_FIVE };
		testItemType = TEST_ITEM_TYPE_FOUR;
		
		// search should return only one result
		List<IScoredResult> result = Arrays.asList(service.find(term, scope, testItemType, null));
		// The parent has no hit of its own, so its single reported score comes only from its two
		// children.
		assertEquals(1, result.size());
		long reportedScore = result.get(0).getScore();

		// the constrained score is the maximum of the individual scores
		assertEquals(difMaxScore, reportedScore);
	}

	/**
	 * Two DTOs whose references match in every field must be equal and share a hash code. One
	 * whose reference differs only in URI (11 instead of 10) must not equal them. No score is set
	 * on any of the three.
	 */
	public void testScoredResultEqualsHashCode() throws Exception {

		URIReference ref1 = new URIReference("name", "details", TEST_ITEM_TYPE_ONE, new URI("10"));
		URIReference ref2 = new URIReference("name", "details", TEST_ITEM_TYPE_ONE, new URI("10"));
		URIReference ref3 = new URIReference("name", "details", TEST_ITEM_TYPE_ONE, new URI("11"));
		
		// Results are made through ResultPackage's factory, while toArtifactRef uses
		// ResultFactory.eINSTANCE directly.
		ScoredResultDTO res1 = ResultPackage.eINSTANCE.getResultFactory().createScoredResultDTO();
		res1.setResultValue(toArtifactRef(ref1));
		
		ScoredResultDTO res2 = ResultPackage.eINSTANCE.getResultFactory().createScoredResultDTO();
		res2.setResultValue(toArtifactRef(ref2));
		
		ScoredResultDTO res3 = ResultPackage.eINSTANCE.getResultFactory().createScoredResultDTO();
		res3.setResultValue(toArtifactRef(ref3));
		
		assertTrue(res1.equals(res2));
		assertTrue(res1.hashCode() == res2.hashCode());
		assertFalse(res3.equals(res2));
	}
	
	/**
	 * Copies name, details, type and the URI as a string from a URIReference into a new
	 * URIReferenceDTO made by the result factory.
	 */
	private URIReferenceDTO toArtifactRef(URIReference ref) {
		URIReferenceDTO aRef = ResultFactory.eINSTANCE.createURIReferenceDTO();
		aRef.setName(ref.getName());
		aRef.setDetails(ref.getDetails());
		aRef.setTypeVal(ref.getType());
		aRef.setUriVal(ref.getURI().toString());
		return aRef;
	}
}
