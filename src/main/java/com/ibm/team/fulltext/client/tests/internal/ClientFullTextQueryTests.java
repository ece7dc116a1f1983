/*
 * Exercises the client-side full-text index through IClientFullText. Each test builds artifacts
 * with FulltextTestUtils.createArtifact and indexes them into the one client returned by
 * FullTextClientPlugin. It then calls find with a query, a type scope, a type constraint and a
 * sort flag, and checks which artifacts come back, how many, with what score or in what order.
 * Every test writes into that same shared index, so tests keep apart by using their own type
 * constants, ids from a static counter and made-up words. Tests that change the JVM default locale
 * or the stemmer setting do so inside try and reset it in finally. One test checks equals and
 * hashCode of result DTOs directly, without touching the index.
 */
package com.ibm.team.fulltext.client.tests.internal;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.client.IClientFullText;
import com.ibm.team.fulltext.client.internal.FullTextClientPlugin;
import com.ibm.team.fulltext.client.tests.util.FulltextTestUtils;
import com.ibm.team.fulltext.common.internal.analysis.WordSpliter;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.internal.result.ResultFactory;
import com.ibm.team.fulltext.common.internal.result.ResultPackage;
import com.ibm.team.fulltext.common.internal.result.ScoredResultDTO;
import com.ibm.team.fulltext.common.internal.result.URIReferenceDTO;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Test cases for querying the index on the client.
 */
public class ClientFullTextQueryTests extends TestCase {

	/**
	 * Class literal handed to TestSuite in suite(), which collects by reflection the public void
	 * methods whose names begin with "test".
	 */
	private static final Class<ClientFullTextQueryTests> THIS = ClientFullTextQueryTests.class;
	// test artifact types
	private static final String TYPE_PREFIX = "com.ibm.team.fulltext.client.local.tests"; //$NON-NLS-1$
	/**
	 * Artifact type names passed to createArtifact and then used as find scope or constraint, so a
	 * scoped query sees only artifacts indexed under that type. TYPE_ONE, TYPE_TWO and TYPE_THREE
	 * are reused by several tests, which then tell their artifacts apart by the words they index
	 * rather than by type.
	 */
	private static final String TEST_ITEM_TYPE_ONE = TYPE_PREFIX + ".queryTestType1"; //$NON-NLS-1$
	private static final String TEST_ITEM_TYPE_TWO = TYPE_PREFIX + ".queryTestType2"; //$NON-NLS-1$
	private static final String TEST_ITEM_TYPE_THREE = TYPE_PREFIX + ".queryTestType3"; //$NON-NLS-1$
	private static final String TEST_ITEM_TYPE_FOUR = TYPE_PREFIX + ".queryTestType4"; //$NON-NLS-1$
	private static final String TEST_ITEM_TYPE_FIVE = TYPE_PREFIX + ".queryTestType5"; //$NON-NLS-1$
	private static final String TEST_ITEM_TYPE_SEVEN = TYPE_PREFIX + ".queryTestType7"; //$NON-NLS-1$
	/**
	 * Shared by every language test below and also by the German stemming test; those tests stay
	 * apart only through their distinct titles and the single-character terms they query.
	 */
	private static final String TEST_ITEM_TYPE_CJK = TYPE_PREFIX + ".queryTestTypeCJK"; //$NON-NLS-1$
	private static final String TEST_ITEM_TYPE_THAI = TYPE_PREFIX + ".queryTestTypeThai"; //$NON-NLS-1$
	private static final String TEST_ITEM_TYPE_WILDCARDS = TYPE_PREFIX + ".queryTestTypeWildcards"; //$NON-NLS-1$
	private static final String TEST_ITEM_TYPE_NINE = TYPE_PREFIX + ".queryTestType9"; //$NON-NLS-1$
	private static final String TEST_ITEM_TYPE_TEN = TYPE_PREFIX + ".queryTestType10"; //$NON-NLS-1$
	
	/**
	 * Static so ids keep rising across test methods. JUnit 3 creates a fresh instance for each
	 * test method, so an instance field would restart at 2000 and hand out ids already present in
	 * the shared index. Each test takes ids with fgIdCounter++, except where it deliberately
	 * reuses one id to index the same artifact twice.
	 */
	private static int fgIdCounter = 2000;
	
	/**
	 * Returns the suite of all tests in this class.
	 */
	public static Test suite() {
		// A method whose name loses the test prefix, such as
		// _testFindMixedChineseJapaneseCharacters002, is not collected and so drops out of the
		// run.
		return new TestSuite(THIS);
	}
	
	/**
	 * Ctor for Eclipse
	 */
	public ClientFullTextQueryTests() {
	}
	
	/**
	 * Creates the test case with the given name.
	 */
	public ClientFullTextQueryTests(String name) {
		// The name picks the single test method this instance runs when JUnit 3 calls runTest.
		super(name);
	}

	/**
	 * Tests search for tags containing numbers and separators
	 */
	public void testFindTagsWithNumbers() throws Exception {
		// Each value goes in the sixth argument of createArtifact and mixes digits with one kind
		// of separator (underscore, dot, comma, colon, semicolon) or with none. The queries below
		// check that such a tag can be found by its own literal text, however the analyzer splits
		// it.
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "rc1candidate", null); //$NON-NLS-1$
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "rc1_candidate", null); //$NON-NLS-1$
		IInformationArtifact artifact3 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "rrcwebui_20_beta", null); //$NON-NLS-1$
		IInformationArtifact artifact4 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "2.0_rc1candidate", null); //$NON-NLS-1$
		IInformationArtifact artifact5 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "2.0rc1candidate", null); //$NON-NLS-1$
		IInformationArtifact artifact6 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "200_000", null); //$NON-NLS-1$
		IInformationArtifact artifact7 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "45", null); //$NON-NLS-1$
		IInformationArtifact artifact8 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "700,000", null); //$NON-NLS-1$
		IInformationArtifact artifact9 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "700,_000", null); //$NON-NLS-1$
		IInformationArtifact artifact10 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "800:300", null); //$NON-NLS-1$
		IInformationArtifact artifact11 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_SEVEN, null, null, null, "54;32", null); //$NON-NLS-1$

		// The plugin's single client; indexing through it adds to the same index every other test
		// in this class writes to.
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		FulltextTestUtils.index(client, artifact3);
		FulltextTestUtils.index(client, artifact4);
		FulltextTestUtils.index(client, artifact5);
		FulltextTestUtils.index(client, artifact6);
		FulltextTestUtils.index(client, artifact7);
		FulltextTestUtils.index(client, artifact8);
		FulltextTestUtils.index(client, artifact9);
		FulltextTestUtils.index(client, artifact10);
		FulltextTestUtils.index(client, artifact11);
		//
		// Search with single word criterion that is equal to one of the tags.
		List<IScoredResult> result = client.find("rc1candidate", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null, //$NON-NLS-1$
				false, null);
		// Each query is the exact tag of one artifact, and only that artifact is asserted to be
		// present. No assertion here looks at other hits, so an artifact matching the query
		// through a shared fragment does not fail the test.
		FulltextTestUtils.assertContains(result, artifact1, true);
		result = client.find("rc1_candidate", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null, //$NON-NLS-1$
				false, null);
		FulltextTestUtils.assertContains(result, artifact2, true);
		result = client.find("rrcwebui_20_beta", new String[] { TEST_ITEM_TYPE_SEVEN }, null, //$NON-NLS-1$
				null, false, null);
		FulltextTestUtils.assertContains(result, artifact3, true);
		result = client.find("2.0_rc1candidate", new String[] { TEST_ITEM_TYPE_SEVEN }, null, //$NON-NLS-1$
				null, false, null);
		FulltextTestUtils.assertContains(result, artifact4, true);
		result = client.find("2.0rc1candidate", new String[] { TEST_ITEM_TYPE_SEVEN }, null, //$NON-NLS-1$
				null, false, null);
		FulltextTestUtils.assertContains(result, artifact5, true);
		result = client.find("200_000", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null, //$NON-NLS-1$
				false, null);
		FulltextTestUtils.assertContains(result, artifact6, true);
		result = client.find("45", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null, //$NON-NLS-1$
				false, null);
		FulltextTestUtils.assertContains(result, artifact7, true);
		result = client.find("700,000", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null, //$NON-NLS-1$
				false, null);
		FulltextTestUtils.assertContains(result, artifact8, true);
		result = client.find("700,_000", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null, //$NON-NLS-1$
				false, null);
		FulltextTestUtils.assertContains(result, artifact9, true);
		result = client.find("800:300", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null, //$NON-NLS-1$
				false, null);
		FulltextTestUtils.assertContains(result, artifact10, true);
		result = client.find("54;32", new String[] { TEST_ITEM_TYPE_SEVEN }, null, null, //$NON-NLS-1$
				false, null);
		// The last pair checks a semicolon between digit groups, after the comma and colon cases
		// above.
		FulltextTestUtils.assertContains(result, artifact11, true);
	}
	/**
	 * Tests search support for Thai characters
	 */
	public void testFindThaiArtifacts() throws Exception {
		// The two artifacts below get title and description in swapped argument order, so every
		// term must be found whether its text sits in the third or the fourth argument.
		String title = "พัฒนาระบบเพื่อทดสอบ RTC ด้านภาษาไทย"; //$NON-NLS-1$
		String description = "นภาษา"; //$NON-NLS-1$
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_THAI, title, description, null, null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_THAI, description, title, null, null, null);
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		// The terms mix a Latin word, whole space-separated runs from the title and description,
		// shorter pieces cut from inside those runs, and one piece ending in *. Thai text
		// therefore has to be matchable by fragments and by a trailing wildcard, not only by whole
		// runs.
		String[] terms = { "RTC", "พัฒนาระบบเพื่อทดสอบ", "ด้านภาษาไทย", "นภาษา", "พัฒนาร", "ระบบ", "พื่อทดสอบ", "าษ", "พัฒนาระบบเพื่*" };
		for (String term : terms) {
			// A null scope and a null constraint search all types; the assertions only require
			// both artifacts to be among the hits.
			List<IScoredResult> result = client.find(term, null, null, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContains(result, artifact2, false);
		}
	}
	/**
	 * Tests search support for Chinese Characters
	 */
	public void testFindCJKArtifacts() throws Exception {
		// The default locale is left as it is. The expectations below mean matching here does not
		// depend on word boundaries or character order: single characters, pairs in reversed order
		// and a query spanning the space in the description all find both artifacts.
		String title = "我是中国人"; //$NON-NLS-1$
		String description = "模块 测试";
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null, null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null, null, null);
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		// "块 测" takes the last character of the description's first word and the first character
		// of its second word, with the space between them.
		String[] terms = { "中", "国", "国中", "人国", "模", "块", "测", "试", "块模", "试测", "块 测" };
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, null, null, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContains(result, artifact2, false);
		}
		// Whole words from the title and description must also match. The Chinese-locale test
		// below expects this same set to keep working while the fragments stop matching.
		terms = new String[] { "我", "是", "中国人", "模块", "测试"  };
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, null, null, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContains(result, artifact2, false);
		}
	}
	/**
	 * Tests search for Chinese Characters with the Chinese tokenizer enabled
	 */
	public void testFindCJKArtifacts_ChineseTokenizerEnabled() throws Exception {
		// Locale.setDefault changes JVM-wide state that any later code reads, so the old value is
		// kept here and put back in finally, even when an assertion throws.
		Locale previousLocale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CHINESE);

			String title = "我是中国人"; //$NON-NLS-1$
			String description = "模块 测试";
			// The eight-argument createArtifact is called with a null last argument; the language
			// tests further down pass a language code in that slot instead.
			IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
					fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description,
					null, null, null, null);
			IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
					fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title,
					null, null, null, null);
			IClientFullText client = FullTextClientPlugin.getDefault()
					.getClientFullText();
			FulltextTestUtils.index(client, artifact1);
			FulltextTestUtils.index(client, artifact2);
			// no result expected here with CJK Language support enabled
			String[] terms = { "中", "国", "国中", "人国", "模", "块", "测", "试", "块模",
					"试测", "块 测" };
			// Same fragments as the default-locale test, now expected to find neither artifact.
			// The only difference between the two tests is the Chinese default locale set above,
			// so that setting alone turns fragment matching off.
			for (String term : terms) {
				List<IScoredResult> result = client.find(term, null, null,
						null, false, null);
				FulltextTestUtils.assertContainsNot(result, artifact1);
				FulltextTestUtils.assertContainsNot(result, artifact2);
			}
			// search should work on whole words
			terms = new String[] { "我", "是", "中国人", "模块", "测试" };
			// Whole words still find both artifacts under the Chinese locale.
			for (String term : terms) {
				List<IScoredResult> result = client.find(term, null, null,
						null, false, null);
				FulltextTestUtils.assertContains(result, artifact1, false);
				FulltextTestUtils.assertContains(result, artifact2, false);
			}
		} finally {
			// Restored in finally so tests that run later are not analyzed under the Chinese
			// locale.
			Locale.setDefault(previousLocale);
		}
	}
	/**
	 * Tests search support for Japanese Characters
	 */
	public void testFindJapaneseSymbolsArtifacts() throws Exception {
		// Title and description are runs of symbol characters written as escapes, with one Latin
		// word inside the title; the terms below are taken from these strings.
		String title = "\u2460\u2461\u2462\u2463\u2464\u2465\u2466 pasero \u2467\u2468\u2469\u246a\u246b\u246c\u246d\u246e\u246f\u2470\u2471\u2472\u2473";
		String description = "\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169 \u2170\u2171\u2172\u2173\u2174\u2175\u2176\u2177\u2178\u2179\u2116\u33cd\u2121\u3231\u3232\u3239";
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null, null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null, null, null);
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		// Each term is one escaped symbol, the Latin word, or a run of consecutive symbols taken
		// from inside a longer run, so symbol runs must be matchable in parts.
		String[] terms = { "\u2460", "pasero", "\u2467\u2468\u2469", "\u2172", "\u2173\u2174\u2175", "\u33cd\u2121\u3231\u3232" };
		for (String term : terms) {
			// No scope and no constraint; the swapped title and description again require a hit
			// from both fields.
			List<IScoredResult> result = client.find(term, null, null, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContains(result, artifact2, false);
		}
	}
	/**
	 * Tests search support for Japanese Unicode Extension B (CJK additions)
	 */
	public void testFindJapaneseUnicodeExtensionB_JapaneseTokenizerEnabled() throws Exception {
		Locale previousLocale = Locale.getDefault();
		try {
			// The default locale is switched to Japanese for this test only and restored in
			// finally.
			Locale.setDefault(Locale.JAPANESE);

			// String(int[], int, int) builds the text from code points. A value above 65535, as
			// here, is stored as two chars, so the title and the query are one character made of
			// two UTF-16 units.
			int[] codes = new int[] { 131083 };
			String unicodeExtensionB = new String(codes, 0, codes.length);
			String title = unicodeExtensionB; //$NON-NLS-1$
			String description = "空は青い"; //$NON-NLS-1$
			// artifact1 gets the single code point as its title and a Japanese sentence as its
			// description.
			IInformationArtifact artifact1 = FulltextTestUtils
					.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK, title,
							description, null, null, null, null);

			// artifact2 holds only Latin words and is the negative case: querying the single code
			// point must not return it.
			title = "other wi";
			description = " other description";
			IInformationArtifact artifact2 = FulltextTestUtils
					.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK,
							description, title, null, null, null, null);

			IClientFullText client = FullTextClientPlugin.getDefault()
					.getClientFullText();
			FulltextTestUtils.index(client, artifact1);
			FulltextTestUtils.index(client, artifact2);

			// The query is the single code point alone, so it must be indexed as a term of its own
			// and not dropped by the Japanese analysis.
			List<IScoredResult> result = client.find(unicodeExtensionB, null,
					null, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContainsNot(result, artifact2);
		} finally {
			Locale.setDefault(previousLocale);
		}
	}
	/**
	 * Tests search for wildcards
	 */
	public void testWildcardQuery() throws Exception {
		// Name and content are identical strings but go into different artifacts. The wildcard
		// patterns below must therefore match in the third argument of artifact1 and the fourth
		// argument of artifact2 alike.
		String name = "Turn the Open and freqquuentlyyz Closed work|item counts in java.lang.NullPointerException and SCM"; //$NON-NLS-1$
		String content = "Turn the Open and freqquuentlyyz Closed work|item counts in java.lang.NullPointerException and SCM"; //$NON-NLS-1$
		// meta goes to artifact3 in the fifth argument and tags to artifact4 in the sixth.
		// Patterns built from them must hit only their own artifact.
		String meta = "benno_pisero@co.uk findigat"; //$NON-NLS-1$
		String tags = "toam_cintral vilodate_1_0"; //$NON-NLS-1$

		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_WILDCARDS, name, null, null, null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_WILDCARDS, null, content, null, null, null);
		IInformationArtifact artifact3 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_WILDCARDS, null, null, meta, null, null);
		IInformationArtifact artifact4 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_WILDCARDS, null, null, null, tags, null);
		
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		FulltextTestUtils.index(client, artifact3);
		FulltextTestUtils.index(client, artifact4);
		
		//
		// Search constrained to the wildcard test type
		String type = TEST_ITEM_TYPE_WILDCARDS;
		// Here the type is the third argument, a constraint, with a null scope. "freq?uuentlyyz"
		// matches the indexed word "freqquuentlyyz" with ? standing for the second q. The word
		// occurs only in artifact1 and artifact2, so the expected set is exactly those two.
		List<IScoredResult> result = client.find("freq?uuentlyyz", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );
		
		// Three single-character wildcards, standing for the second q, the t and the final z of
		// "freqquuentlyyz".
		result = client.find("freq?uuen?lyy?", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );

		// A ? followed by a trailing *: the * covers "lyyz" after "freqquuent".
		result = client.find("freq?uuent*", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );
		
		// A ? in the first position stands for the f, so a leading single-character wildcard has
		// to work as well.
		result = client.find("?req?uuentlyyz", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );

		// A leading * covering "freqquu". The next lines combine a leading * with a trailing ?, an
		// inner * and a trailing *.
		result = client.find("*entlyyz", null, type, null, false, null); //$NON-NLS-1$ 
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );

		result = client.find("*entlyy?", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );

		// The inner * matches the empty string, because "ent" is followed directly by "lyy" in the
		// word; the final ? stands for z.
		result = client.find("*ent*lyy?", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );

		result = client.find("*entlyy*", null, type, null, false, null); //$NON-NLS-1$ 
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );
		
		// artifact3's meta begins with one address-like token. A * after the @ must still match
		// it, so the expectation needs that token kept whole for wildcard queries.
		result = client.find("benno_pisero@*", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact3 } );
		
		// The ? stands where the address has its @.
		result = client.find("benno_pisero?co.uk", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact3 } );
		
		result = client.find("benno_pisero*", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact3 } );

		// Here the ? stands where the address has its underscore instead.
		result = client.find("benno?pisero@co.uk", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact3 } );
		
		// A prefix of the second meta word, which has no underscore or @.
		result = client.find("findig*", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact3 } );
		
		// Prefixes of artifact4's tags. The first stops inside the part after the underscore;
		// "vilodate*" must cover the remainder "_1_0" of the second tag.
		result = client.find("toam_cin*", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact4 } );
		
		result = client.find("vilodate*", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact4 } );
		
		//
		// Search throughout all test artifacts
		type = null;
		// Same patterns with no type constraint. The made-up words appear only in this test's
		// artifacts, so the expected sets stay the same; this shows the constraint is not what
		// keeps other artifacts out.
		List<IScoredResult> result1 = client.find("freq?uuentlyyz", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact1, artifact2 } );
		
		result1 = client.find("freq?uuen?lyy?", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact1, artifact2 } );

		result1 = client.find("freq?uuent*", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact1, artifact2 } );
		
		result1 = client.find("?req?uuentlyyz", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact1, artifact2 } );

		result1 = client.find("*entlyyz", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact1, artifact2 } );

		result1 = client.find("*entlyy?", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact1, artifact2 } );

		result1 = client.find("*ent*lyy?", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact1, artifact2 } );

		result1 = client.find("*entlyy*", null, type, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact1, artifact2 } );
		
		result1 = client.find("benno_pisero@*", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact3 } );
		
		result1 = client.find("benno_pisero?co.uk", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact3 } );
		
		result1 = client.find("benno_pisero*", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact3 } );

		result1 = client.find("benno?pisero@co.uk", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact3 } );
		
		result1 = client.find("findig*", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact3 } );
		
		result1 = client.find("toam_cin*", null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact4 } );
		
		result1 = client.find("vilodate*", null, type, null, false, null);
		// The last pattern of the unconstrained pass; it again expects artifact4 alone.
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { artifact4 } );
	}
	/**
	 * Tests search for terms in the title
	 */
	public void testFindArtifactsByName() throws Exception {
		// One title shared by three artifacts of three types. The first loop checks hits across
		// all types; the second narrows to TYPE_ONE.
		String title = "Turn the Open and Closed work|item counts in java.lang.NullPointerException and SCM"; //$NON-NLS-1$
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_ONE, title, null, null, null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_TWO, title, null, null, null, null);
		IInformationArtifact artifact3 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_THREE, title, null, null, null, null);
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		FulltextTestUtils.index(client, artifact3);
		
		// Several terms differ from the literal title. "close" must find "Closed", "count" must
		// find "counts", and "work" and "item" come from "work|item". "npe" is expected to match
		// the initials of NullPointerException, and "null pointer exception" its camel-case parts.
		List<String> terms = new ArrayList<String>();
		terms.addAll(Arrays.asList( new String[] { "NullPointerException", "turn", "close", "count", "counts", "work", "item", "open close",
				"open npe", "count null pointer exception"} ));
		terms.add("java.lang.NullPointerException"); //$NON-NLS-1$
		// Quoted terms are phrase queries. This one repeats a run of the title word for word,
		// including the | between work and item.
		terms.add("\"Turn the Open and Closed work|item counts\""); //$NON-NLS-1$
		terms.add("\"Open and Closed\""); //$NON-NLS-1$
		// As a phrase, "open work|item" cannot match because "and Closed" stands between Open and
		// work in the title. The second phrase is a word no artifact holds.
		String noResultTerm1 = "\"open work|item\""; //$NON-NLS-1$
		String noResultTerm2 = "\"SibarCaraMidal\""; //$NON-NLS-1$

		// search for all artifacts that match
		String type = null;
		// With null scope and null constraint, every term must have all three artifacts among its
		// hits.
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, null, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContains(result, artifact2, false);
			FulltextTestUtils.assertContains(result, artifact3, false);
		}
		// the search "open work|item" will forces an exact match
		// it won't match any item
		assertTrue(client.find(noResultTerm1, null, type, null, false, null).isEmpty());
		// The unknown phrase must give an empty list, not merely a list without these three
		// artifacts.
		assertTrue(client.find(noResultTerm2, null, type, null, false, null).isEmpty());

		// search in artifact type TEST_ITEM_TYPE_ONE
		type = TEST_ITEM_TYPE_ONE;
		// The type goes in as both the only scope entry and the constraint, so only artifact1 is
		// checked; artifact2 and artifact3 have other types.
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, new String[] { type }, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
		}
		// Both phrases must still return nothing when scope and constraint are limited to
		// TYPE_ONE.
		assertTrue(client.find(noResultTerm1, new String[] { type }, type, null, false, null).isEmpty());
		assertTrue(client.find(noResultTerm2, new String[] { type }, type, null, false, null).isEmpty());
	}
	/**
	 * Tests search for terms in the content
	 */
	public void testFindArtifactsByContent() throws Exception {
		// The content spans two lines joined by \n, so word and phrase matching must work across a
		// line break. The term list adds "NPE" in capitals next to the lowercase "npe".
		String content = "Turn the Open and Closed work|item counts in java.lang.NullPointerException\n" //$NON-NLS-1$
				+ "and SCM and I would have expected the same in the contributor headers."; //$NON-NLS-1$
		
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_ONE, null, content, null, null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_TWO, null, content, null, null, null);
		IInformationArtifact artifact3 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_THREE, null, content, null, null, null);
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		FulltextTestUtils.index(client, artifact3);
		
		List<String> terms = new ArrayList<String>();
		terms.addAll(Arrays.asList( new String[] { "turn", "close", "count", "counts", "work", "item", "open close", 
				"open npe", "count null pointer exception", "NullPointerException", "NPE", "java.lang.NullPointerException"} ));
		// The phrase ends with a space before the closing quote and is expected to match the same
		// way as without it.
		terms.add("\"Turn the Open and Closed work|item counts \""); //$NON-NLS-1$ //$NON-NLS-2$
		terms.add("\"Open and Closed\""); //$NON-NLS-1$
		// Same two phrases that must match nothing, now checked against content instead of titles.
		String noResultTerm1 = "\"open work|item\""; //$NON-NLS-1$
		String noResultTerm2 = "\"SibarCaraMidal\""; //$NON-NLS-1$

		// search for all artifacts that match
		String type = null;
		// Null scope and constraint: all three artifacts must be among the hits for each term.
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, null, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContains(result, artifact2, false);
			FulltextTestUtils.assertContains(result, artifact3, false);
		}
		// the search "open work|item" will forces an exact match
		// it won't match any item
		assertTrue(client.find(noResultTerm1, null, type, null, false, null).isEmpty());
		assertTrue(client.find(noResultTerm2, null, type, null, false, null).isEmpty());

		// search in artifact type TEST_ITEM_TYPE_ONE
		type = TEST_ITEM_TYPE_ONE;
		for (String term : terms) {
			// Scope and constraint both TYPE_ONE; only artifact1 can appear.
			List<IScoredResult> result = client.find(term, new String[] { type }, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
		}
		assertTrue(client.find(noResultTerm1, new String[] { type }, type, null, false, null).isEmpty());
		assertTrue(client.find(noResultTerm2, new String[] { type }, type, null, false, null).isEmpty());
	}
	/**
	 * Tests search for terms in the metadata
	 */
	public void testFindArtifactsByMeta() throws Exception {
		// meta holds two address-like tokens, status words and a priority. One term is the first
		// address's local part split into two words, so an underscore-joined part is expected to
		// match word by word.
		String meta = "sam_tester@corp.example Unassigned@localhost Agile Planning RESOLVED WORKSFORME enhancement P4"; //$NON-NLS-1$
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_ONE, null, null, meta, null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_TWO, null, null, meta, null, null);
		IInformationArtifact artifact3 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_THREE, null, null, meta, null, null);

		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		FulltextTestUtils.index(client, artifact3);
		
		List<String> terms = new ArrayList<String>();
		terms.addAll(Arrays.asList( new String[] { "unassigned", "RESOLVED WORKSFORME", "sam_tester@corp.example", "sam tester" } ));
		// A lowercase "unassigned" and this quoted mixed-case address must both find the
		// artifacts, so case does not affect meta matching.
		terms.add("\"Unassigned@localhost\""); //$NON-NLS-1$
		terms.add("\"RESOLVED WORKSFORME\""); //$NON-NLS-1$

		// search for all artifacts that match
		String type = null;
		// Every meta term must find all three artifacts without a type filter.
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, null, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContains(result, artifact2, false);
			FulltextTestUtils.assertContains(result, artifact3, false);
		}

		// search in artifact type TEST_ITEM_TYPE_ONE
		type = TEST_ITEM_TYPE_ONE;
		for (String term : terms) {
			// Repeated with TYPE_ONE as scope and constraint; only artifact1 is checked.
			List<IScoredResult> result = client.find(term, new String[] { type }, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
		}
	}
	/**
	 * Tests search for tags
	 */
	public void testFindArtifactsByTags() throws Exception {
		// Three space-separated tags. "work" is expected to find the tag "workitem", which needs a
		// part-of-word match, while the quoted "workitem" must match the whole tag.
		String tags = "workitem planning scm"; //$NON-NLS-1$
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_ONE, null, null, null, tags, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_TWO, null, null, null, tags, null);
		IInformationArtifact artifact3 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_THREE, null, null, null, tags, null);
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		FulltextTestUtils.index(client, artifact3);
		
		List<String> terms = new ArrayList<String>();
		terms.addAll(Arrays.asList( new String[] { "work", "workitem", "planning"} ));
		terms.add("\"workitem\""); //$NON-NLS-1$
		// A made-up word that no artifact holds, used for the empty-result checks.
		String noResultTerm1 = "\"SibarCaraMidal\""; //$NON-NLS-1$

		// search for all artifacts that match
		String type = null;
		// All three artifacts must be among the hits for each tag term.
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, null, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContains(result, artifact2, false);
			FulltextTestUtils.assertContains(result, artifact3, false);
		}
		// a phrase that is not indexed won't match any item
		assertTrue(client.find(noResultTerm1, null, type, null, false, null).isEmpty());

		// search in artifact type TEST_ITEM_TYPE_ONE
		type = TEST_ITEM_TYPE_ONE;
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, new String[] { type }, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
		}
		// The unknown phrase must also give an empty list under the TYPE_ONE scope and constraint.
		assertTrue(client.find(noResultTerm1, new String[] { type }, type, null, false, null).isEmpty());
	}
	/**
	 * Tests search for terms in the title in camel case
	 * 
	 * - find "FeelFullyManager"
	 * - find "feelfullymanager"
	 * - find "FFM"
	 * - find "ffm"
	 * - find "feel fully manager"
	 * - find "Feel Fully Manager"
	 */
	public void testFindArtifactsByCamelCase() throws Exception {
		// A single camel-case name. It must match as written, in all lowercase, by its initials in
		// either case, and as three separate words in either case.
		String name = "FeelFullyManager"; //$NON-NLS-1$
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_ONE, name, null, null, null, null);
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		
		List<String> terms = new ArrayList<String>();
		terms.addAll(Arrays.asList( new String[] { "FeelFullyManager", "feelfullymanager", "FFM", "ffm", "Feel Fully Manager", "feel fully manager"} ));

		// search for all artifacts that match
		String type = null;
		// No type filter: artifact1 must be among the hits for every form of the name.
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, null, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
		}

		// search in artifact type TEST_ITEM_TYPE_ONE
		type = TEST_ITEM_TYPE_ONE;
		// Same forms with TYPE_ONE as scope and constraint.
		for (String term : terms) {
			List<IScoredResult> result = client.find(term, new String[] { type }, type, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
		}
	}
	/**
	 * Checks how the seventh createArtifact argument, a parent id, shapes results. A child hit is
	 * reported as its parent when the query is constrained to the parent's type. One child id
	 * indexed twice with two different parents still gives a single hit.
	 */
	public void testFindBySharedArtifact() throws Exception {
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		// Both parents carry the method's name as their title, so that word matches them directly
		// as well as through the child.
		IInformationArtifact workItemArtifact = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_ONE, "testFindBySharedArtifact", null, null, null, null); //$NON-NLS-1$
		IInformationArtifact wikiArtifact = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_TWO, "testFindBySharedArtifact", null, null, null, null); //$NON-NLS-1$
		FulltextTestUtils.index(client, workItemArtifact);
		FulltextTestUtils.index(client, wikiArtifact);
		
		/*
		 * Test that one attachment is displayed when two work item share one attachment
		 */
		int sharedArtifactId = fgIdCounter++;
		// The shared attachment is indexed twice under one id: first with the work item as its
		// parent, then below with the wiki artifact.
		IInformationArtifact sharedAttachmentArtifact = FulltextTestUtils.createArtifact(sharedArtifactId, TEST_ITEM_TYPE_THREE, "testFindBySharedArtifact", null, null, null, workItemArtifact.getId()); //$NON-NLS-1$
		FulltextTestUtils.index(client, sharedAttachmentArtifact);
		
		// The local variable now holds the object naming wikiArtifact as its parent. result5 below
		// still expects workItemArtifact, so the parent link from the first indexing must survive
		// this second indexing.
		sharedAttachmentArtifact = FulltextTestUtils.createArtifact(sharedArtifactId, TEST_ITEM_TYPE_THREE, "testFindBySharedArtifact", null, null, null, wikiArtifact.getId()); //$NON-NLS-1$
		FulltextTestUtils.index(client, sharedAttachmentArtifact);
		
		// search for all artifacts
		String[] searchScope = null;
		String constrainType = null;
		List<IScoredResult> result = client.find("testFindBySharedArtifact", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		// Three hits, not four: the id indexed twice counts once.
		assertTrue(result.size() == 3);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { workItemArtifact, wikiArtifact, sharedAttachmentArtifact });
		
		// search for item type TEST_ITEM_TYPE_ONE
		searchScope = null;
		// The constraint to TYPE_ONE leaves one hit. The attachment, a TYPE_THREE child of the
		// work item, also matches but does not add a second entry.
		constrainType = TEST_ITEM_TYPE_ONE;
		List<IScoredResult> result1 = client.find("testFindBySharedArtifact", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		assertTrue(result1.size() == 1);
		FulltextTestUtils.assertOnlyContainsAll(result1, new IInformationArtifact[] { workItemArtifact });

		// search for item type TEST_ITEM_TYPE_TWO
		searchScope = null;
		// The same holds for TYPE_TWO, whose wiki artifact is the attachment's second parent.
		constrainType = TEST_ITEM_TYPE_TWO;
		List<IScoredResult> result2 = client.find("testFindBySharedArtifact", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		assertTrue(result2.size() == 1);
		FulltextTestUtils.assertOnlyContainsAll(result2, new IInformationArtifact[] { wikiArtifact });
		
		// search for item type TEST_ITEM_TYPE_THREE
		searchScope = null;
		// Constraining to the attachment's own type returns the attachment itself rather than one
		// of its parents.
		constrainType = TEST_ITEM_TYPE_THREE;
		List<IScoredResult> result3 = client.find("testFindBySharedArtifact", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		assertTrue(result3.size() == 1);
		FulltextTestUtils.assertOnlyContainsAll(result3, new IInformationArtifact[] { sharedAttachmentArtifact });

		// search in item type TEST_ITEM_TYPE_ONE only
		searchScope = new String[] { TEST_ITEM_TYPE_ONE };
		// A scope without a constraint only limits which types are searched; here just the
		// TYPE_ONE artifact matches.
		constrainType = null;
		List<IScoredResult> result4 = client.find("testFindBySharedArtifact", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		assertTrue(result4.size() == 1);
		FulltextTestUtils.assertOnlyContainsAll(result4, new IInformationArtifact[] { workItemArtifact });
		
		// search for the shared artifact only, but constrain the result to item type TEST_ITEM_TYPE_ONE
		searchScope = new String[] { TEST_ITEM_TYPE_THREE };
		// Only the attachment's type is searched, yet the hit is the work item: the constraint
		// maps the child's hit onto its parent of the constraint type.
		constrainType = TEST_ITEM_TYPE_ONE;
		List<IScoredResult> result5 = client.find("testFindBySharedArtifact", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		assertTrue(result5.size() == 1);
		FulltextTestUtils.assertOnlyContainsAll(result5, new IInformationArtifact[] { workItemArtifact });
		
		// search in and constrain to item type TEST_ITEM_TYPE_ONE
		searchScope = new String[] { TEST_ITEM_TYPE_ONE };
		// Scope and constraint both TYPE_ONE give the direct hit only, one entry.
		constrainType = TEST_ITEM_TYPE_ONE;
		List<IScoredResult> result6 = client.find("testFindBySharedArtifact", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		assertTrue(result6.size() == 1);
		FulltextTestUtils.assertOnlyContainsAll(result6, new IInformationArtifact[] { workItemArtifact });
	}
	/**
	 * The score of a parent found through its own and its child's match is the sum of both scores
	 */
	public void testSumScoreDueToMultiArtifactHit() throws Exception {
		// Parent and child share "parabarala" in their names; the child names the parent through
		// its seventh argument.
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		IInformationArtifact workItemArtifact = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_FOUR, "testIncreasedScoreDueToMultiArtifactHit videomala parabarala", "puuubaba", null, null, null); //$NON-NLS-1$
		FulltextTestUtils.index(client, workItemArtifact);
		int sharedArtifactId = fgIdCounter++;
		IInformationArtifact sharedAttachmentArtifact = FulltextTestUtils.createArtifact(sharedArtifactId, TEST_ITEM_TYPE_FIVE, "testIncreasedScoreDueToMultiArtifactHit tralala parabarala", "lilalaune", null, null, workItemArtifact.getId());
		FulltextTestUtils.index(client, sharedAttachmentArtifact);

		// both parent and child match, the result is constrained to the parent type
		String[] searchScope = new String[] { TEST_ITEM_TYPE_FOUR, TEST_ITEM_TYPE_FIVE };
		// The scope covers both types and the constraint the parent type, so a single hit comes
		// back: the parent, whose score is kept here.
		String constrainType = TEST_ITEM_TYPE_FOUR;
		List<IScoredResult> result = client.find("parabarala", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		assertTrue(result.size() == 1);
		// The score is a long, so the sum compared below is long arithmetic as well.
		long score = result.get(0).getScore();

		// without constraint, parent and child are both result
		constrainType = null;
		result = client.find("parabarala", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		// Without the constraint, parent and child come back as two hits. The constrained parent
		// score must equal their sum: if the parent alone scored 40 and the child 25, the
		// constrained query must report 65.
		assertTrue(result.size() == 2);
		// parent has only one child. so both scores from TEST_ITEM_TYPE_FOUR and
		// TEST_ITEM_TYPE_FIVE should be the same as TEST_ITEM_TYPE_FOUR itself
		// had
		assertEquals(score, result.get(0).getScore() + result.get(1).getScore());
		
	}
	/**
	 * The score for a container item should be the maximum score of all children
	 */
	public void testMaxScoreDueToMultiChildArtifactHit() throws Exception {
		// The work item's name does not contain the query word. Both attachments do: attachment1
		// in its fourth argument, attachment2 as its whole name.
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		IInformationArtifact workItemArtifact = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_FOUR, "testMaxScoreDueToMultiChildArtifactHit", null, null, null, null); //$NON-NLS-1$
		FulltextTestUtils.index(client, workItemArtifact);
		IInformationArtifact attachmentArtifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_FIVE, "testMaxScoreDueToMultiChildArtifactHit milalaune", "knblbbl", null, null, workItemArtifact.getId());
		FulltextTestUtils.index(client, attachmentArtifact1);
		// this artifact is the child with the highest score, since the name
		// equals the search terms as well:
		IInformationArtifact attachmentArtifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_FIVE, "knblbbl", null, null, null, workItemArtifact.getId());
		FulltextTestUtils.index(client, attachmentArtifact2);
		
		// search for all artifacts
		String[] searchScope = new String[] { TEST_ITEM_TYPE_FOUR, TEST_ITEM_TYPE_FIVE };
		// No constraint, so each attachment is its own hit with its own score.
		String constrainType = null;
		// knblbbl appears in both attachments
		List<IScoredResult> result = client.find("knblbbl", searchScope, //$NON-NLS-1$
				constrainType, null, false, null);
		// find maximum:
		long maxScore = 0;
		// Running maximum over the unconstrained hits, starting from 0; since the work item does
		// not match "knblbbl", only the two attachments feed it.
		for (IScoredResult scoredResult : result) {
			maxScore = Math.max(maxScore, scoredResult.getScore());
		}
		// search for the work item only, score should be max(scores) from above
		searchScope = new String[] { TEST_ITEM_TYPE_FOUR, TEST_ITEM_TYPE_FIVE };
		constrainType = TEST_ITEM_TYPE_FOUR;
		// Constraining to the parent type must fold both child hits into one parent hit.
		result = client.find("knblbbl", searchScope, constrainType, null, false, null); //$NON-NLS-1$
		assertEquals(1, result.size());
		// The parent reports the larger child score, not the sum: with child scores 30 and 55 it
		// must score 55. In the test above the parent also matched itself and the scores were
		// added.
		assertEquals(maxScore, result.get(0).getScore());
	}
	/**
	 * Very important: the equals and hashcode method must be implemented as requested by the contract
	 * to provide all artifacts in the model
	 */
	public void testScoredResultEqualsHashCode() throws Exception {
		// ref1 and ref2 are equal field by field. ref3 differs only in its URI, "11" instead of
		// "10", so an equals that ignored the URI would fail the last assertion.
		URIReference ref1 = new URIReference("name", "details", TEST_ITEM_TYPE_ONE, new URI("10"));
		URIReference ref2 = new URIReference("name", "details", TEST_ITEM_TYPE_ONE, new URI("10"));
		URIReference ref3 = new URIReference("name", "details", TEST_ITEM_TYPE_ONE, new URI("11"));
		// Each DTO gets its own freshly built URIReferenceDTO, so res1 and res2 are different
		// objects holding equal values, and equals must compare content rather than identity.
		ScoredResultDTO res1 = ResultPackage.eINSTANCE.getResultFactory().createScoredResultDTO();
		res1.setResultValue(toArtifactRef(ref1));
		ScoredResultDTO res2 = ResultPackage.eINSTANCE.getResultFactory().createScoredResultDTO();
		res2.setResultValue(toArtifactRef(ref2));
		ScoredResultDTO res3 = ResultPackage.eINSTANCE.getResultFactory().createScoredResultDTO();
		res3.setResultValue(toArtifactRef(ref3));	
		
		assertTrue(res1.equals(res2));
		// Equal objects must give equal hash codes, or hash-based collections of results would
		// treat them as different entries.
		assertTrue(res1.hashCode() == res2.hashCode());
		assertFalse(res3.equals(res2));
	}
	/**
	 * Copies name, details, type and the string form of the URI from a URIReference into a new
	 * URIReferenceDTO. The URI is stored as text, so references whose URIs print the same give
	 * equal uriVal values.
	 */
	private URIReferenceDTO toArtifactRef(URIReference ref) {
		URIReferenceDTO aRef = ResultFactory.eINSTANCE.createURIReferenceDTO();
		aRef.setName(ref.getName());
		aRef.setDetails(ref.getDetails());
		aRef.setTypeVal(ref.getType());
		aRef.setUriVal(ref.getURI().toString());
		return aRef;			
}
	/**
	 * Tests search with different combinations of owner and context information
	 */
	public void testFindWithOwner() throws Exception {
		// UUID.generate supplies a fresh owner id; IContext.PUBLIC is used as the context value.
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		UUID owner = UUID.generate();
		UUID context = IContext.PUBLIC;
		// create artifacts
		InformationArtifactAdapter artifact1 = (InformationArtifactAdapter) FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_NINE, "testFindOwner", null, null, null, null);
		// setContext and setOwner exist on InformationArtifactAdapter, so the artifact returned by
		// createArtifact must be of that class or the cast throws ClassCastException.
		InformationArtifactAdapter artifact2 = (InformationArtifactAdapter) FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_NINE, "testFindOwner", null, null, null, null);
		artifact1.setContext(null);
		artifact2.setContext(null);
		artifact1.setOwner(null);
		artifact2.setOwner(null);
		// index without owner and context information
		FulltextTestUtils.index(client, artifact1);
		// Both artifacts are first indexed with owner and context null. The steps below reindex
		// the same two ids with context only, owner only, both, and finally one of each per
		// artifact.
		FulltextTestUtils.index(client, artifact2);
		
		// should find all entries
		String term = "testFindOwner"; //$NON-NLS-1$
		String type = TEST_ITEM_TYPE_NINE;
		List<IScoredResult> result = client.find(term, null, type, null, false, null);
		// After every reindexing the expected set is again just the two artifacts. Indexing an
		// existing id again must therefore leave one entry for it, and neither owner nor context
		// limits what this find returns.
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );

		// index with context information
		artifact1.setContext(context);
		artifact2.setContext(context);
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);

		// should find all entries
		term = "testFindOwner"; //$NON-NLS-1$
		type = TEST_ITEM_TYPE_NINE;
		result = client.find(term, null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );

		// reset context
		artifact1.setContext(null);
		artifact2.setContext(null);
		// use owner instead
		artifact1.setOwner(owner);
		// Context is reset to null before setting the owner, so this round has the owner alone.
		artifact2.setOwner(owner);
		// reindex
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		
		// should find all entries
		term = "testFindOwner"; //$NON-NLS-1$
		type = TEST_ITEM_TYPE_NINE;
		result = client.find(term, null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );
		
		// set both owner and context
		artifact1.setContext(context);
		artifact2.setContext(context);
		artifact1.setOwner(owner);
		artifact2.setOwner(owner);
		// reindex
		FulltextTestUtils.index(client, artifact1);
		// Both owner and context set on both artifacts, then reindexed.
		FulltextTestUtils.index(client, artifact2);
		
		// should find all entries
		term = "testFindOwner"; //$NON-NLS-1$
		type = TEST_ITEM_TYPE_NINE;
		result = client.find(term, null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );
		
		// set only the context on the first artifact and only the owner on the second
		artifact1.setContext(context);
		// Mixed case: artifact1 has only a context and artifact2 only an owner.
		artifact2.setContext(null);
		artifact1.setOwner(null);
		artifact2.setOwner(owner);
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		
		// should find all entries
		term = "testFindOwner"; //$NON-NLS-1$
		type = TEST_ITEM_TYPE_NINE;
		result = client.find(term, null, type, null, false, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2 } );
	}
	/**
	 * Tests ordering of result according to score and date
	 */
	public void testFindArtifactsByNameSortedByIndexDate() throws Exception {
		String title = "testFindArtifactsByNameSortedByIndexDate"; //$NON-NLS-1$
		// Three artifacts with the same title and type, so their scores are expected to be equal
		// and their order comes from the index date alone.
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_TEN, title, null, null, null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_TEN, title, null, null, null, null);
		IInformationArtifact artifact3 = FulltextTestUtils.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_TEN, title, null, null, null, null);
		IClientFullText client = FullTextClientPlugin.getDefault().getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		// sleep shortly in between to get different index dates
		Thread.sleep(2000);
		// The two-second pauses give each indexing its own time stamp; the six pauses make this
		// test take at least twelve seconds.
		FulltextTestUtils.index(client, artifact2);
		Thread.sleep(2000);
		FulltextTestUtils.index(client, artifact3);
		
		// search for all artifacts that match
		List<IScoredResult> result = client.find(title, new String[] { TEST_ITEM_TYPE_TEN }, TEST_ITEM_TYPE_TEN, null, false, null);
		// With false as the fifth find argument the oldest indexing comes first: artifact1,
		// artifact2, artifact3.
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2, artifact3 } );
		// check order, first entry should be oldest artifact
		assertTrue(result.get(0).getResult().equals(artifact1.getId()));
		assertTrue(result.get(1).getResult().equals(artifact2.getId()));
		assertTrue(result.get(2).getResult().equals(artifact3.getId()));
		
		// now search for same result, but reverse sort order
		result = client.find(title, new String[] { TEST_ITEM_TYPE_TEN }, TEST_ITEM_TYPE_TEN, null, true, null);
		// true reverses the order, newest first: artifact3, artifact2, artifact1.
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2, artifact3 } );
		// check order, first entry should be youngest artifact
		assertTrue(result.get(0).getResult().equals(artifact3.getId()));
		assertTrue(result.get(1).getResult().equals(artifact2.getId()));
		assertTrue(result.get(2).getResult().equals(artifact1.getId()));
		
		// now index in different order and check that the date of the index operation changes: first 3, then 2, then 1
		Thread.sleep(2000);
		// Reindexing in the order 3, 2, 1 moves each date forward. Newest first therefore becomes
		// artifact1, artifact2, artifact3: the order follows the latest indexing, not the first.
		FulltextTestUtils.index(client, artifact3);
		Thread.sleep(2000);
		FulltextTestUtils.index(client, artifact2);
		Thread.sleep(2000);
		FulltextTestUtils.index(client, artifact1);
		
		// now search for same result, but reverse sort order
		result = client.find(title, new String[] { TEST_ITEM_TYPE_TEN }, TEST_ITEM_TYPE_TEN, null, true, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2, artifact3 } );
		// check order, first entry should be youngest artifact
		assertTrue(result.get(0).getResult().equals(artifact1.getId()));
		assertTrue(result.get(1).getResult().equals(artifact2.getId()));
		assertTrue(result.get(2).getResult().equals(artifact3.getId()));
		
		// now reindex artifact2 only
		Thread.sleep(2000);
		// Reindexing artifact2 alone makes it the newest. The expected order is 2, 1, 3, with 1
		// and 3 keeping their order from the round before.
		FulltextTestUtils.index(client, artifact2);
		
		// now search for same result, but reverse sort order
		result = client.find(title, new String[] { TEST_ITEM_TYPE_TEN }, TEST_ITEM_TYPE_TEN, null, true, null);
		FulltextTestUtils.assertOnlyContainsAll(result, new IInformationArtifact[] { artifact1, artifact2, artifact3 } );
		assertTrue(result.get(0).getResult().equals(artifact2.getId()));
		assertTrue(result.get(1).getResult().equals(artifact1.getId()));
		assertTrue(result.get(2).getResult().equals(artifact3.getId()));
	}
	/**
	 * Test that Chinese Characters only work TOKEN
	 */
	public void testFindChineseCharactersOnly001() throws Exception {
		// A two-character title, with a one-letter Latin text in the other field and the two
		// artifacts swapping which field holds which. Under the default locale, with no language
		// given, one character of the word is expected to match; the next two tests expect the
		// opposite.
		String title = "照会"; //$NON-NLS-1$
		String description = "a"; //$NON-NLS-1$
		
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null,
				null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null,
				null, null);
		IClientFullText client = FullTextClientPlugin.getDefault()
				.getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		List<IScoredResult> result = client.find("照", null, null, null, false, null); //$NON-NLS-1$
		FulltextTestUtils.assertContains(result, artifact1, false);
		FulltextTestUtils.assertContains(result, artifact2, false);
	}
	/**
	 * Test that a single Chinese character doesn't match a word with the Chinese tokenizer enabled
	 */
	public void testFindChineseCharactersOnly001_ChineseTokenizerEnabled() throws Exception {
		Locale previousLocale = Locale.getDefault();
		try {
			// Same data as the test above, but under the Chinese default locale the single
			// character must not find the word.
			Locale.setDefault(Locale.CHINESE);

			String title = "照会"; //$NON-NLS-1$
			String description = "a"; //$NON-NLS-1$
			IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
					fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description,
					null, null, null, null);
			IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
					fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title,
					null, null, null, null);
			IClientFullText client = FullTextClientPlugin.getDefault()
					.getClientFullText();
			FulltextTestUtils.index(client, artifact1);
			FulltextTestUtils.index(client, artifact2);
			// The query is the first character of the two-character title.
			List<IScoredResult> result = client.find("照", null, null, null, false,
					null);
			FulltextTestUtils.assertContainsNot(result, artifact1);
			FulltextTestUtils.assertContainsNot(result, artifact2);
		} finally {
			Locale.setDefault(previousLocale);
		}
	}
	/**
	 * Test that a single Chinese character doesn't match a word in a Chinese artifact
	 */
	public void testFindChineseCharactersOnly001_ChineseArtifact() throws Exception {
		String title = "照会"; //$NON-NLS-1$
		String description = "a"; //$NON-NLS-1$
		// No locale change here. The language code goes into createArtifact's eighth argument and
		// into the second argument of the seven-argument find. The single character again finds
		// nothing, so an explicit Chinese language has the same effect here as the Chinese default
		// locale.
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null,
				null, null, Locale.CHINESE.getLanguage());
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null,
				null, null, Locale.CHINESE.getLanguage());
		IClientFullText client = FullTextClientPlugin.getDefault()
				.getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		List<IScoredResult> result = client.find("照", Locale.CHINESE.getLanguage(), null, null, null, false, null);
		FulltextTestUtils.assertContainsNot(result, artifact1);
		FulltextTestUtils.assertContainsNot(result, artifact2);
	}
	/**
	 * Test that Chinese Characters only work TOKEN_TOKEN
	 */
	public void testFindChineseCharactersOnly002() throws Exception {
		// The whole two-character word, queried under default settings, finds both artifacts.
		String title = "照会"; //$NON-NLS-1$
		String description = "a"; //$NON-NLS-1$
		
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null,
				null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null,
				null, null);
		IClientFullText client = FullTextClientPlugin.getDefault()
				.getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		List<IScoredResult> result = client.find("照会", null, null, null, false, //$NON-NLS-1$
				null);
		FulltextTestUtils.assertContains(result, artifact1, false);
		FulltextTestUtils.assertContains(result, artifact2, false);
	}
	/**
	 * Test that Chinese Characters only work TOKEN_TOKEN
	 */
	public void testFindChineseCharactersOnly002_ChineseArtifact() throws Exception {
		// The Chinese language is given on both the artifacts and the query. The whole
		// two-character word must match, unlike the single character in the language test above.
		String title = "房子"; //$NON-NLS-1$
		String description = "a"; //$NON-NLS-1$
		
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null,
				null, null, Locale.CHINESE.getLanguage());
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null,
				null, null, Locale.CHINESE.getLanguage());
		IClientFullText client = FullTextClientPlugin.getDefault()
				.getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		List<IScoredResult> result = client.find("房子", Locale.CHINESE.getLanguage(), null, null, null, false, //$NON-NLS-1$
				null);
		FulltextTestUtils.assertContains(result, artifact1, false);
		FulltextTestUtils.assertContains(result, artifact2, false);
	}
	/**
	 * Test that Chinese Characters only work TOKEN_ALPHA
	 */
	public void testFindChineseCharactersOnly003() throws Exception {
		// The title is a single character, so the query equals the whole word and must match under
		// default settings.
		String title = "照"; //$NON-NLS-1$
		String description = "a"; //$NON-NLS-1$
		
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null,
				null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null,
				null, null);
		IClientFullText client = FullTextClientPlugin.getDefault()
				.getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		List<IScoredResult> result = client.find("照", null, null, null, false, //$NON-NLS-1$
				null);
		FulltextTestUtils.assertContains(result, artifact1, false);
		FulltextTestUtils.assertContains(result, artifact2, false);
	}
	/**
	 * Test that result won't be empty if the text contains characters not supported
	 */
	public void testFindChineseUnicodeExtensionB_ChineseTokenizerEnabled() throws Exception {
		Locale previousLocale = Locale.getDefault();
		try {
			// The Chinese default locale is set for this test only and restored in finally.
			Locale.setDefault(Locale.CHINESE);

			// As in the Japanese test, a single code point above 65535 becomes the title and the
			// query. It must be found under the Chinese locale, while the Latin-only artifact2
			// must not be.
			int[] codes = new int[] { 173782 };
			String unicodeExtensionB = new String(codes, 0, codes.length);
			String title = unicodeExtensionB; //$NON-NLS-1$
			String description = ""; //$NON-NLS-1$
			IInformationArtifact artifact1 = FulltextTestUtils
					.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK, title,
							description, null, null, null);

			title = "other wi";
			description = " other description";
			IInformationArtifact artifact2 = FulltextTestUtils
					.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK,
							description, title, null, null, null);

			IClientFullText client = FullTextClientPlugin.getDefault()
					.getClientFullText();
			FulltextTestUtils.index(client, artifact1);
			FulltextTestUtils.index(client, artifact2);

			// The query is the code point alone, so the Chinese analysis must neither drop it nor
			// let it match the Latin artifact.
			List<IScoredResult> result = client.find(unicodeExtensionB, null,
					null, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContainsNot(result, artifact2);
		} finally {
			Locale.setDefault(previousLocale);
		}
	}
	/**
	 * Test that result won't be empty if the text contains characters not supported
	 */
	public void testFindChineseUnicodeExtensionB_ChineseTokenizerEnabled_Variant() throws Exception {
		Locale previousLocale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CHINESE);

			int[] codes = new int[] { 173782 };
			// Two ordinary characters followed by the supplementary code point. The whole string
			// is the query, so text mixing both kinds must still be indexed and matched.
			String unicodeExtensionB = "照会" + new String(codes, 0, codes.length); //$NON-NLS-1$
			String title = unicodeExtensionB; //$NON-NLS-1$
			String description = ""; //$NON-NLS-1$
			IInformationArtifact artifact1 = FulltextTestUtils
					.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK, title,
							description, null, null, null);

			title = "other wi";
			description = " other description";
			IInformationArtifact artifact2 = FulltextTestUtils
					.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK,
							description, title, null, null, null);

			IClientFullText client = FullTextClientPlugin.getDefault()
					.getClientFullText();
			FulltextTestUtils.index(client, artifact1);
			FulltextTestUtils.index(client, artifact2);

			List<IScoredResult> result = client.find(unicodeExtensionB, null,
					null, null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContainsNot(result, artifact2);
		} finally {
			Locale.setDefault(previousLocale);
		}
	}
	/**
	 * Test that result won't be empty if the text contains characters from other languages
	 */
	public void testFindMixedChineseJapaneseCharacters001() throws Exception {
		// The title ends with a character of another kind after the two-character word. The single
		// first character is expected to match both artifacts.
		String title = "照会テ"; //$NON-NLS-1$
		String description = "a"; //$NON-NLS-1$
		
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null,
				null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null,
				null, null);
		IClientFullText client = FullTextClientPlugin.getDefault()
				.getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		List<IScoredResult> result = client.find("照", null, null, null, false, //$NON-NLS-1$
				null);
		FulltextTestUtils.assertContains(result, artifact1, false);
		FulltextTestUtils.assertContains(result, artifact2, false);
	}
	/**
	 * Test that result won't be empty if the text contains characters from other languages
	 * 
	 * Disabled: not supported on client side
	 */
	public void _testFindMixedChineseJapaneseCharacters002() throws Exception {
		// The leading underscore keeps TestSuite(Class) from collecting this method; it still
		// compiles and can run when named through the String constructor.
		String title = "照会テ"; //$NON-NLS-1$
		String description = "a"; //$NON-NLS-1$
		
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null,
				null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null,
				null, null);
		IClientFullText client = FullTextClientPlugin.getDefault()
				.getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		// The expectation here is that the two-character word matches although the title continues
		// with the trailing character.
		List<IScoredResult> result = client.find("照会", null, null, null, false, //$NON-NLS-1$
				null);
		FulltextTestUtils.assertContains(result, artifact1, false);
		FulltextTestUtils.assertContains(result, artifact2, false);
	}
	/**
	 * Test that result won't be empty if the text contains characters from other languages
	 */
	public void testFindMixedChineseJapaneseCharacters003() throws Exception {
		// A two-character title whose first character is also the query.
		String title = "照テ"; //$NON-NLS-1$
		String description = "a"; //$NON-NLS-1$
		
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null,
				null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null,
				null, null);
		IClientFullText client = FullTextClientPlugin.getDefault()
				.getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		List<IScoredResult> result = client.find("照", null, null, null, false, //$NON-NLS-1$
				null);
		FulltextTestUtils.assertContains(result, artifact1, false);
		FulltextTestUtils.assertContains(result, artifact2, false);
	}
	/**
	 * Test that result won't be empty if the text contains characters from other languages
	 */
	public void testFindMixedChineseJapaneseCharacters004() throws Exception {
		// The title ends with a symbol character, and the query is that symbol alone, so it must
		// be indexed as a separate term.
		String title = "照会①"; //$NON-NLS-1$
		String description = "a"; //$NON-NLS-1$
		
		IInformationArtifact artifact1 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, title, description, null,
				null, null);
		IInformationArtifact artifact2 = FulltextTestUtils.createArtifact(
				fgIdCounter++, TEST_ITEM_TYPE_CJK, description, title, null,
				null, null);
		IClientFullText client = FullTextClientPlugin.getDefault()
				.getClientFullText();
		FulltextTestUtils.index(client, artifact1);
		FulltextTestUtils.index(client, artifact2);
		List<IScoredResult> result = client.find("①", null, null, null, false, //$NON-NLS-1$
				null);
		FulltextTestUtils.assertContains(result, artifact1, false);
		FulltextTestUtils.assertContains(result, artifact2, false);
	}
	/**
	 * Test German stemming
	 */
	public void testFindGermanWithStemming() throws Exception {
		Locale previousLocale = Locale.getDefault();
		try {
			// The German default locale is set for this test only and restored in finally.
			Locale.setDefault(Locale.GERMAN);

			// Turns the language stemmer on through the IndexManagerImpl singleton before
			// indexing, so both titles are analyzed with it. The query "katze" is then expected to
			// find "katzen" as well.
			IndexManagerImpl.getInstance().setUseLanguageStemmer(
					WordSpliter.Stemmer.ON);
			String title1 = "katze"; //$NON-NLS-1$
			String title2 = "katzen";

			IInformationArtifact artifact1 = FulltextTestUtils
					.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK, title1,
							null, null, null, null);
			IInformationArtifact artifact2 = FulltextTestUtils
					.createArtifact(fgIdCounter++, TEST_ITEM_TYPE_CJK, title2,
							null, null, null, null);

			IClientFullText client = FullTextClientPlugin.getDefault()
					.getClientFullText();
			FulltextTestUtils.index(client, artifact1);
			FulltextTestUtils.index(client, artifact2);

			// No scope or constraint; both the singular and the plural title must be among the
			// hits.
			List<IScoredResult> result = client.find("katze", null, null, //$NON-NLS-1$
					null, false, null);
			FulltextTestUtils.assertContains(result, artifact1, false);
			FulltextTestUtils.assertContains(result, artifact2, false);
		} finally {
			// finally sets the stemmer to LEGACY and restores the saved locale, so tests that run
			// later in the same JVM use the LEGACY stemmer setting and the original locale.
			IndexManagerImpl.getInstance().setUseLanguageStemmer(
					WordSpliter.Stemmer.LEGACY);
			Locale.setDefault(previousLocale);
		}
	}
}
