package com.ibm.team.repository.service.internal;

/**
 * Logout (/service/&lt;this interface&gt;, GET or POST): ends the caller's floating licence leases,
 * expires an OAuth token (consumer, expire-token) and goes on to redirectURL.
 */
public interface ILogoutRestService {
}
