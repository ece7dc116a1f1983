/*
 * Rejects names that contain any character from a fixed set, and supplies the localized error text
 * for such names.
 */
package net.galbenia.ajax.internal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galbenia.ajax.internal.nls.Messages;

public class ValidationUtil {

	private static Pattern p_disallowed = 
		Pattern.compile("[&\\'\\\"<>\\/]"); // & ' " < > /

	public static boolean isValidName(String name) {
		if (name == null)
			return true;

		// find() matches anywhere in the name, so one disallowed character, such as the slash in
		// "a/b", rejects it.
		Matcher m = p_disallowed.matcher(name);
		if (m.find())
			return false;

		return true;
	}

	public static String getInvalidNameErrorMessage() {
		return Messages.getString("ValidationUtil.invalidNameCharacters");
	}

}
