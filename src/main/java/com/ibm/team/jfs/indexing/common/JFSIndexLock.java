package com.ibm.team.jfs.indexing.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The locks the nodes of a cluster take on index folders: a file in the folder names the node
 * that holds it.
 */
public final class JFSIndexLock {

	private static final String LOCK_FILE = "node.lock"; //$NON-NLS-1$

	private JFSIndexLock() {
	}

	/**
	 * @return whether the node holds the lock now: it took it, or held it already
	 */
	public static synchronized boolean lock(String nodeId, String indexLocation) throws IOException {
		File lock = new File(indexLocation, LOCK_FILE);
		// An existing lock file decides by its content: only the node it names holds the lock.
		if (lock.exists()) {
			return nodeId.equals(holder(lock));
		}
		lock.getParentFile().mkdirs();
		try {
			// CREATE_NEW fails if another process made the file after the check above, so two
			// nodes never both take it; synchronized only guards this JVM.
			Files.write(lock.toPath(), nodeId.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
		} catch (FileAlreadyExistsException e) {
			// Another node made the file first, so its content decides.
			return nodeId.equals(holder(lock));
		}
		return true;
	}

	/**
	 * @return whether the node held the lock and gave it up
	 */
	public static synchronized boolean release(String nodeId, String indexLocation) throws IOException {
		File lock = new File(indexLocation, LOCK_FILE);
		// Only the holder deletes the file: false with no lock file, another holder, or a failed
		// delete.
		return lock.exists() && nodeId.equals(holder(lock)) && lock.delete();
	}

	private static String holder(File lock) throws IOException {
		return new String(Files.readAllBytes(lock.toPath()), StandardCharsets.UTF_8);
	}
}
