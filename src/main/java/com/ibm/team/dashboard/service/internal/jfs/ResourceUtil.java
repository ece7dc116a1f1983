package com.ibm.team.dashboard.service.internal.jfs;

import com.ibm.team.jfs.app.http.HttpBadRequestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Moves resources between HTTP messages and their objects.
 */
public class ResourceUtil {

	/**
	 * Read from requests and storage answers, and written back on answers, so the owning context
	 * travels with the resource.
	 */
	static final String OWNING_CONTEXT = "X-Jazz-Owning-Context"; //$NON-NLS-1$

	private ResourceUtil() {
	}

	/**
	 * The resource of a request's body, with the If-Match tag and the owning context it names.
	 *
	 * @throws HttpBadRequestException if the body cannot be read as the resource
	 */
	public static <T extends JfsResource> T getFrom(HttpServletRequest request, Class<T> type) throws IOException {
		// Called before the try, so a type without a public no-argument constructor fails as an
		// IllegalArgumentException, not as a bad request.
		T resource = newInstance(type);
		// A body that setContent rejects with an IllegalArgumentException is answered as a bad
		// request rather than a server error.
		try {
			resource.setContent(HttpUtil.readBytes(request));
		} catch (IllegalArgumentException e) {
			throw new HttpBadRequestException(e.getMessage(), e);
		}
		// The tag the client expects becomes the resource's tag. It is null when the request has
		// no If-Match.
		resource.setETag(request.getHeader("If-Match")); //$NON-NLS-1$
		resource.setSecurityContext(request.getHeader(OWNING_CONTEXT));
		return resource;
	}

	/**
	 * The resource of a storage answer, with its entity tag, date, type and owning context.
	 */
	static <T extends JfsResource> T getFrom(HttpResponse response, Class<T> type) throws IOException {
		T resource = newInstance(type);
		resource.setETag(value(response.getFirstHeader("ETag"))); //$NON-NLS-1$
		resource.setLastModified(value(response.getFirstHeader("Last-Modified"))); //$NON-NLS-1$
		resource.setSecurityContext(value(response.getFirstHeader(OWNING_CONTEXT)));
		// Without an entity, setContent is never called, so the content stays whatever the type
		// starts with (an empty array in UserResource).
		if (response.getEntity() != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			resource.setContent(out.toByteArray());
		}
		return resource;
	}

	/**
	 * Answers with the resource's headers, and its content if asked.
	 */
	public static void buildHttpResponse(HttpServletRequest request, HttpServletResponse response, JfsResource resource, int status,
			boolean withContent) throws IOException {
		// Status and headers are set before any content is written.
		response.setStatus(status);
		if (resource.getETag() != null) {
			response.setHeader("ETag", resource.getETag()); //$NON-NLS-1$
		}
		if (resource.getLastModified() != null) {
			response.setHeader("Last-Modified", resource.getLastModified()); //$NON-NLS-1$
		}
		if (resource.getSecurityContext() != null) {
			response.setHeader(OWNING_CONTEXT, resource.getSecurityContext());
		}
		// The charset is always appended, so the content type must not already carry one.
		response.setContentType(resource.getContentType() + ";charset=UTF-8"); //$NON-NLS-1$
		if (withContent) {
			byte[] content = resource.getContent();
			// The length is set from the array before writing, so the answer is not chunked.
			response.setContentLength(content.length);
			response.getOutputStream().write(content);
		}
		// Commits status and headers even when no content was written, as for a HEAD.
		response.flushBuffer();
	}

	private static String value(Header header) {
		return header == null ? null : header.getValue();
	}

	/**
	 * The type needs a public no-argument constructor. A reflective failure is rethrown as an
	 * IllegalArgumentException.
	 */
	private static <T> T newInstance(Class<T> type) {
		try {
			return type.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
