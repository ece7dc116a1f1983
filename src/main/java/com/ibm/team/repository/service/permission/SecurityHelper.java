package com.ibm.team.repository.service.permission;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Guards against cross-site request forgery: the servlet marks a request that changes data and
 * could come from a page of another site; an operation for administrators then requires the
 * header {@link #CSRF_PREVENT_HEADER}, which such a page cannot set.
 */
public final class SecurityHelper {

	public static final String CSRF_PREVENT_HEADER = "X-Jazz-CSRF-Prevent"; //$NON-NLS-1$

	/**
	 * The mark belongs to the thread serving the request. An unset mark counts as not marked.
	 */
	private static final ThreadLocal<Boolean> COULD_BE_CSRF_ATTACK = new ThreadLocal<Boolean>();

	private SecurityHelper() {
	}

	/**
	 * Marks or unmarks the request the current thread serves.
	 *
	 * @return the mark it had
	 */
	public static Boolean setCouldBeSCRFAttack(boolean couldBe) {
		// The thread serves later requests too. Returning the old mark lets the caller restore it;
		// an unset mark is reported as FALSE.
		Boolean old = COULD_BE_CSRF_ATTACK.get();
		COULD_BE_CSRF_ATTACK.set(Boolean.valueOf(couldBe));
		return old == null ? Boolean.FALSE : old;
	}

	/**
	 * @throws PermissionDeniedException if the current request is marked and lacks the header
	 */
	public static void preventCSRF() throws PermissionDeniedException {
		// Only an explicit TRUE demands the header. Null and FALSE pass.
		if (!Boolean.TRUE.equals(COULD_BE_CSRF_ATTACK.get())) {
			return;
		}
		TeamServiceContext context = TeamServiceContext.getCurrent();
		HttpServletRequest request = context == null ? null : context.getHttpServletRequest();
		// Only the header's presence counts, not its value. A marked thread with no servlet
		// request is refused.
		if (request == null || request.getHeader(CSRF_PREVENT_HEADER) == null) {
			throw new PermissionDeniedException("The request could be a cross-site request forgery: it lacks the header " + CSRF_PREVENT_HEADER); //$NON-NLS-1$
		}
	}
}
