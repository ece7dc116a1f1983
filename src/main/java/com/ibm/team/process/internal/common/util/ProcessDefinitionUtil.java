package com.ibm.team.process.internal.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files of process definition archives: unzipping and deleting them.
 */
public class ProcessDefinitionUtil {

	/**
	 * Extracts the archive into the directory. An entry whose path would leave the directory is
	 * refused.
	 *
	 * @param prefix only entries under this path are extracted, or all when null
	 * @param suffix only entries with this ending are extracted, or all when null
	 * @return the directory, or null when the archive holds no entry
	 */
	public static File unzip(File archive, File destination, String prefix, String suffix) throws IOException {
		int count = 0;
		// The trailing separator stops a sibling such as "dest2" from passing the prefix test for
		// "dest".
		String root = destination.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				String name = entry.getName();
				if ((prefix != null && !name.startsWith(prefix)) || (suffix != null && !name.endsWith(suffix))) {
					continue;
				}
				File file = new File(destination, name);
				// Canonical paths resolve "..", so an entry like "../x" lands outside root and is
				// refused before anything is written.
				if (!file.getCanonicalPath().startsWith(root)) {
					throw new IOException(name);
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Entries may come without their directory entries, so the parents are made
					// for each file.
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						copy(in, out);
					}
				}
				// Only extracted entries count, so an archive whose entries are all filtered out
				// also gives null.
				count++;
			}
		}
		return count > 0 ? destination : null;
	}

	/**
	 * Deletes the file, or the directory with all it holds.
	 */
	public static void delete(File file) {
		// listFiles gives null for a plain file, which ends the recursion. Children go first
		// because a directory must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// With a non-empty buffer, read returns at least one byte or -1, so the loop ends only at
		// end of stream. From a ZipInputStream, that is the end of the current entry.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * An application version as a decimal number: the first part, a point, then the other parts,
	 * so "4.0.1" gives "4.01" and "3.0" gives "3.0".
	 */
	public static String computeApplicationVersion(String version) {
		// "4.0.1" splits into 4, 0, 1 and gives "4.01". Trailing empty parts are dropped, so "4."
		// gives "4".
		String[] parts = version.trim().split("\\."); //$NON-NLS-1$
		StringBuilder result = new StringBuilder(parts[0]);
		if (parts.length > 1) {
			result.append('.');
			for (int i = 1; i < parts.length; i++) {
				result.append(parts[i]);
			}
		}
		return result.toString();
	}
}
