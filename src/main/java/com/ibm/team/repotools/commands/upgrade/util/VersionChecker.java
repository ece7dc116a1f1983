package com.ibm.team.repotools.commands.upgrade.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Versions of the server and its applications, as product.properties gives them.
 */
public class VersionChecker {

	private VersionChecker() {
	}

	/**
	 * A version such as 4.0.3, 3.0.1.1 or 5.0.2M1: its three numbers, an optional fourth (a fix pack,
	 * which comes after its base version) and an optional milestone qualifier (M1...), which comes
	 * before the version without one; milestones of the same letters compare by their number.
	 */
	public static class VersionWrapper implements Comparable<VersionWrapper> {

		private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.?(\\w+))?"); //$NON-NLS-1$
		private static final Pattern MILESTONE = Pattern.compile("(\\D*)(\\d{1,9})"); //$NON-NLS-1$

		private final int[] numbers = new int[4];
		private final String qualifier;

		/**
		 * @throws IllegalArgumentException if the text is no version
		 */
		public VersionWrapper(String version) {
			Matcher m = VERSION.matcher(version.trim());
			if (!m.matches()) {
				throw new IllegalArgumentException("Not a version: " + version); //$NON-NLS-1$
			}
			for (int i = 0; i < 4; i++) {
				numbers[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
			}
			qualifier = m.group(5);
		}

		public int compareTo(VersionWrapper other) {
			for (int i = 0; i < 4; i++) {
				if (numbers[i] != other.numbers[i]) {
					return numbers[i] < other.numbers[i] ? -1 : 1;
				}
			}
			if (qualifier == null || other.qualifier == null) {
				return qualifier == other.qualifier ? 0 : qualifier == null ? 1 : -1;
			}
			Matcher a = MILESTONE.matcher(qualifier), b = MILESTONE.matcher(other.qualifier);
			if (a.matches() && b.matches() && a.group(1).equals(b.group(1))) {
				return Integer.compare(Integer.parseInt(a.group(2)), Integer.parseInt(b.group(2)));
			}
			return qualifier.compareTo(other.qualifier);
		}

		@Override
		public String toString() {
			return numbers[0] + "." + numbers[1] + "." + numbers[2] + (numbers[3] == 0 ? "" : "." + numbers[3]) + (qualifier == null ? "" : qualifier); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
	}
}
