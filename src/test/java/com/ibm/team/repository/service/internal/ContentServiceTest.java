/*
 * Stores two contents through IContentService on a server started afresh for this test, then
 * checks that both read back byte for byte. The first is 70000 seeded random bytes stored with a
 * precomputed hash. The second is CRLF text in UTF-8, stored with the first content's id passed
 * in. The two must get different content ids.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Contents stored through the content service in the repository database and read back.
 */
public class ContentServiceTest {

	/**
	 * Not static: a server is started before each test and stopped after it.
	 */
	private final ServerFixture server = new ServerFixture();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void storedContentIsRetrievedByteForByte() throws Exception {
		IContentService contents = ServerFixture.service(IContentService.class);
		byte[] bytes = new byte[70000];
		// Seed 7 makes the same bytes on every run.
		new Random(7).nextBytes(bytes);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		// Computing the hash reads the stream to its end. reset rewinds a ByteArrayInputStream to
		// its start, so the store reads all 70000 bytes.
		HashCode hash = HashCode.createHashCode(in);
		in.reset();
		IContent first = contents.storeContent3("application/octet-stream", null, LineDelimiter.LINE_DELIMITER_NONE, in, bytes.length, null, hash);

		byte[] text = "line 1\r\nline 2\r\n".getBytes("UTF-8");
		// Passes the first content's id. The assertion below shows that the second content still
		// gets an id of its own.
		IContent second = contents.storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_CRLF, new ByteArrayInputStream(text), text.length,
				first.getContentId(), null);
		assertNotEquals(first.getContentId(), second.getContentId());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		contents.retrieveContent(first, out);
		assertArrayEquals(bytes, out.toByteArray());
		out = new ByteArrayOutputStream();
		contents.retrieveContent(second, out);
		// The CRLF line ends come back unchanged.
		assertArrayEquals(text, out.toByteArray());
	}
}
