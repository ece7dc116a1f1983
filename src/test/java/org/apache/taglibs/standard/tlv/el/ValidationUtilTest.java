package org.apache.taglibs.standard.tlv.el;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The check the JSTL-EL tag validators make of an attribute's expression while a JSP engine
 * translates a page.
 */
public class ValidationUtilTest {

	@Test
	public void aValidExpressionPassesAndABrokenOneIsReportedWithItsTagAndAttribute() {
		// A valid expression gives null. A broken one gives a message that starts with the tag and
		// attribute names.
		assertNull(ValidationUtil.validateExpression("out", "value", "${user.name}"));
		String error = ValidationUtil.validateExpression("out", "value", "${user.}");
		assertTrue(error, error.startsWith("tag = 'out' / attribute = 'value': An error occurred while parsing custom action attribute"));
	}
}
