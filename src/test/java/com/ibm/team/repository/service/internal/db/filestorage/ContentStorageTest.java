/*
 * For each test, makes a temporary folder holding an embedded Derby database, opens a connection
 * with auto-commit off, and builds a ContentStorage on it. store() saves bytes with the hash and
 * length of the original content. read() copies the stored bytes out inside the storage's
 * extractor callback. After each test the work is rolled back, the connection closed, Derby
 * disconnected, the log property restored, and the folder deleted from the deepest entries up.
 */
package com.ibm.team.repository.service.internal.db.filestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.jdbcdriver.internal.derby.DerbyProvider;
import com.ibm.team.repository.service.internal.IStoredContentExtractor;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.TimeService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Contents stored in an embedded Derby database in a temporary folder, whose table the storage
 * creates on first use.
 */
public class ContentStorageTest {

	private static final String DERBY_LOG = "derby.stream.error.file";

	private File dir;
	private boolean logSet;
	private String location;
	private DerbyProvider provider = new DerbyProvider();
	private Connection connection;
	private ContentStorage storage;

	@Before
	public void startDatabase() throws Exception {
		dir = Files.createTempDirectory("contentstorage").toFile();
		// Derby's log location is set only if neither Derby property was given, and logSet records
		// whether teardown has to clear it.
		if (System.getProperty("derby.system.home") == null && System.getProperty(DERBY_LOG) == null) {
			// Derby's log goes to the temporary folder, not the working directory
			System.setProperty(DERBY_LOG, new File(dir, "derby.log").getAbsolutePath());
			logSet = true;
		}
		location = new File(dir, "db").getAbsolutePath();
		// create=true makes Derby create the database at this path on the first connection.
		connection = provider.getConnection(location + ";create=true");
		// With auto-commit off, the rollback in teardown discards everything the test saved.
		connection.setAutoCommit(false);
		storage = new ContentStorage(connection, new MediatorDependencies(provider, new TimeService()), Collections.<UUID> emptySet());
	}

	@After
	public void stopDatabase() throws Exception {
		// Roll back before closing, so nothing is committed. The database is disconnected only
		// after its connection is closed.
		connection.rollback();
		connection.close();
		provider.disconnect(location);
		if (logSet) {
			System.clearProperty(DERBY_LOG);
		}
		try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
			// Reverse path order puts children before their parents, so each folder is empty by
			// the time it is deleted.
			paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void contentComesBackByteForByteWithAndWithoutCompression() throws Exception {
		// CRLF and characters outside ASCII make the UTF-8 bytes differ from the characters, so
		// any byte change would show.
		byte[] text = "Hello, stored world\r\n\u00e9\u00e8 and bytes beyond ASCII".getBytes(StandardCharsets.UTF_8);
		// The hash of the uncompressed text, which both the plain and the gzipped record must
		// return.
		HashCode hash = HashCode.createHashCode(new ByteArrayInputStream(text));

		StoredContent plain = read(store(text, text, CompressionMethod.NONE));
		assertArrayEquals(text, bytes(plain.getInputStream()));
		assertEquals(CompressionMethod.NONE, plain.getCompressionMethod());
		assertEquals(hash, plain.getHashCode());

		byte[] gzipped = gzip(text);
		// The storage hands back the bytes exactly as stored, still gzipped; only the test
		// decompresses them.
		StoredContent compressed = read(store(text, gzipped, CompressionMethod.GZIP));
		byte[] stored = bytes(compressed.getInputStream());
		assertArrayEquals(gzipped, stored);
		assertArrayEquals(text, bytes(new GZIPInputStream(new ByteArrayInputStream(stored))));
		assertEquals(CompressionMethod.GZIP, compressed.getCompressionMethod());
		// Length is the original size, and stored length is the size of the gzipped bytes.
		assertEquals(text.length, compressed.getLength());
		assertEquals(gzipped.length, compressed.getStoredLength());
		assertEquals(hash, compressed.getHashCode());
	}

	private UUID store(byte[] content, byte[] stored, CompressionMethod method) throws Exception {
		UUID id = UUID.generate();
		HashCode hash = HashCode.createHashCode(new ByteArrayInputStream(content));
		// The arguments follow the getters that read() copies back, in order: content id, claimed,
		// owner id, owner type, stream, length, stored length, content type, line delimiter,
		// modified, parent id, compression, hash, encoding. saveContent must report one saved row.
		assertEquals(1, storage.saveContent(new StoredContent(id, false, UUID.generate(), 1, new ByteArrayInputStream(stored), content.length,
				stored.length, "text/plain", LineDelimiter.LINE_DELIMITER_CRLF, null, null, method, hash, "UTF-8")));
		return id;
	}

	/**
	 * The stored bytes are copied out while the row is open, into a content that carries them.
	 */
	private StoredContent read(UUID id) throws TeamRepositoryException {
		// A one-element array carries the result out of the anonymous class. It stays null if
		// readContent never calls extract.
		final StoredContent[] result = new StoredContent[1];
		storage.readContent(id, new IStoredContentExtractor() {
			public void extract(StoredContent c) throws TeamRepositoryException {
				try {
					// The stream is read while the callback runs, and the result holds a copy in
					// memory so it can be used after readContent returns.
					byte[] stored = bytes(c.getInputStream());
					result[0] = new StoredContent(c.getContentId(), c.isClaimed(), c.getOwnerId(), c.getOwnerTypeDbId(),
							new ByteArrayInputStream(stored), c.getLength(), c.getStoredLength(), c.getContentType(), c.getLineDelimiter(),
							c.getModified(), c.getParentId(), c.getCompressionMethod(), c.getHashCode(), c.getEncoding());
				} catch (IOException e) {
					// extract may throw only TeamRepositoryException, so the IOException is
					// wrapped in one.
					throw new TeamRepositoryException(e);
				}
			}
		});
		return result[0];
	}

	/**
	 * Reads the stream to its end; closing it is left to the caller.
	 */
	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static byte[] gzip(byte[] bytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the GZIP stream writes its trailer, which must happen before the buffer is read.
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(bytes);
		}
		return out.toByteArray();
	}
}
