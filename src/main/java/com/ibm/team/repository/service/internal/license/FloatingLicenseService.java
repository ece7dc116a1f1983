package com.ibm.team.repository.service.internal.license;

import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.ExternalLicenseCheckout;
import com.ibm.team.repository.common.model.FloatingLicenseLease;
import com.ibm.team.repository.common.model.FloatingLicensePolicy;
import com.ibm.team.repository.common.model.FloatingLicensePolicyHandle;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.LicenseKeyHandle;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.TokenCheckout;
import com.ibm.team.repository.common.model.query.BaseFloatingLicenseLeaseQueryModel;
import com.ibm.team.repository.common.model.query.BaseFloatingLicensePolicyQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseKeyQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.serialize.IPrimitiveHandler;
import com.ibm.team.repository.common.serialize.IPrimitiveRegistry;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ExternalLicenseLeaseNotFoundException;
import com.ibm.team.repository.service.ExternalLicenseNotGrantedException;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.ILicenseChecker;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.TokenLeaseNotFoundException;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.license.nls.Messages;
import com.ibm.team.repository.service.internal.license.tracker.ILicenseUsageTrackerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * The implementation of the floating license support. The class handles the REST requests of the
 * floating license service.
 */

@SuppressWarnings("restriction")
public class FloatingLicenseService extends TeamRawService implements IFloatingLicenseService,
		IFloatingLicenseServiceIntrospectService {
	// group name for concurrent use counters 
	private static final String COUNTER_GROUP_CONCURRENT_USE = "Floating license concurrent use";
	// facet type for the aggregate counter
	private static final String COUNTER_FACET_ALL_SERVERS = "All servers";
	// group name for checkout time counters 
	private static final String COUNTER_GROUP_CHECKOUT_TIME = "Floating license checkout time";
	// group name for denial counters 
	private static final String COUNTER_LICENSE_DENIALS = "Floating license denials";

	public static final String PROPERTY_FLOATING_LICENSE_CHECKOUT_TIME = "checkoutTime";

	public static final String PROPERTY_FLOATING_LICENSE_ENABLE_LOGGING = "floatingLicenseEnableLogging";

	public static final String PROPERTY_FLOATING_LICENSE_LOG_FILE = "floatingLicenseLogFile";

	private static final String PARAM_INCLUDE_FULL_JAR = "includeFullJar";

	public static final Long MIN_LICENSE_CHECKOUT_TIME = 1800L;

	private Pattern licensePattern = Pattern.compile("^licenses/([^/]+)$");

	private Pattern inusePattern = Pattern.compile("^licenses/([^/]+)/in-use$");

	private Pattern userPattern = Pattern.compile("^licenses/([^/]+)/in-use/([^/]+)$");

	/*
	 * Log file recording who checked out licenses. 
	 */
	private FloatingLicenseLogFile logFile;

	private Log log;

	/*
	 * Used to cache track external checkouts while we execute a transaction to 
	 * retrieve a license. 
	 */
	private static final ThreadLocal<Map<CacheKey, ExternalLicenseCheckout>> checkoutCache = new ThreadLocal<Map<CacheKey, ExternalLicenseCheckout>>();

	/**
	 * Counter group for token use.
	 */
	public static final String COUNTER_TOKEN_USE_GROUP = "License token use";

	/**
	 * Global counter for token use for all licenses
	 */
	public static final String COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE = "All providers";

	public static final String COUNTER_FACET_ALL_LICENSES_TOKEN_USE = "All licenses";

	/**
	 * Global counter for an provider rejection of a checkout request.
	 */
	public static final String COUNTER_TOKEN_DENIAL_GROUP = "License token provider denials";

	private static final String NLS_TOO_MANY_RETURNS = "FloatingLicenseService.tooManyLeaseReturns";

	private boolean tooSmallLeaseLogged = false;

	public FloatingLicenseService() {
		log = LogFactory.getLog(getClass());
	}

	@Override
	protected void activate() {
		// License counters are only initialized on servers that provide core integration services.
		if (getServerModeService().providesCoreIntegrationServices()) {
			initializeLicenseCounters();
		}
		super.activate();
	}

	private IServerModeService getServerModeService() {
		return (IServerModeService) getService(IServerModeService.class);
	}

	private IExternalLicenseService getExternalLicenseService() {
		return (IExternalLicenseService) getService(IExternalLicenseService.class);
	}

	private void initializeLicenseCounters() {
		IInternalLicenseAdminService adminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
		try {
			// Counters are rebuilt from the stored leases, including expired ones, because those
			// still count in activeLeases until they are deleted. A per-server counter is reset
			// only when a lease for that server is found.
			for (IClientAccessLicenseType type : adminService.getLocalFloatingLicenseTypes()) {
				String licenseId = type.getId();
				// unconditionally reset the counter to zero before adding the
				// current lease count
				getLicenseUsageTrackerService().resetCounter(getConcurrentUseCounter(COUNTER_FACET_ALL_SERVERS, licenseId));
				FloatingLicenseLease[] leases = getLicenseCheckouts(licenseId, false /* all, includes expired */);
				int numCheckouts = leases.length;
				getLicenseUsageTrackerService().incrementCounter(getConcurrentUseCounter(COUNTER_FACET_ALL_SERVERS, licenseId),
						numCheckouts);
				debug(true, "Initializing the ALL_SERVERS concurrent use counter for license \"{0}\" = {1}", licenseId, //$NON-NLS-1$
						numCheckouts);
				Map<String, IScalarCounter> serverCounters = new HashMap<String, IScalarCounter>();
				for (FloatingLicenseLease lease : leases) {
					String server = lease.getServer();
					IScalarCounter counter = serverCounters.get(server);
					if (null == counter) {
						counter = getConcurrentUseCounter(server, licenseId);
						serverCounters.put(server, counter);
						getLicenseUsageTrackerService().resetCounter(counter);
					}
					getLicenseUsageTrackerService().incrementCounter(counter, 1);
				}
				for (Map.Entry<String, IScalarCounter> entry : serverCounters.entrySet()) {
					debug(true, "Initializing the concurrent use counter for license \"{0}\" on server \"{1}\" = {2}", licenseId, //$NON-NLS-1$
							entry.getKey(), entry.getValue().getValue());
				}
			}
		} catch (TeamRepositoryException ex) {
			log.error("Could not initialize license counters", ex); //$NON-NLS-1$
		}
	}

	private ILicenseUsageTrackerService getLicenseUsageTrackerService() {
		return (ILicenseUsageTrackerService) getService(ILicenseUsageTrackerService.class);
	}

	/*
	 * Get the log file used to record the license checkout activity.
	 * The file is created lazily on first use.
	 */
	private FloatingLicenseLogFile getLogFile() {
		// Creation is synchronized so that concurrent first callers share one log file object.
		synchronized (this) {
			if (logFile == null) {
				FloatingLicenseLogFile file = createLogFile();
				setLogFile(file);
			}
			return logFile;
		}
	}

	private FloatingLicenseLogFile createLogFile() {
		FloatingLicenseLogFile file = new FloatingLicenseLogFile(PROPERTY_FLOATING_LICENSE_LOG_FILE);
		return file;
	}

	/*
	 * Log an event to the log file, if logging is enabled.
	 */
	private void log(FloatingLicenseLease lease, String description) {
		boolean enabled = isLoggingEnabled();
		if (!enabled) {
			return;
		}
		FloatingLicenseLogFile file = getLogFile();
		if (file == null) {
			return;
		}
		file.log(lease, description);
	}

	/**
	 * Get the setting of whether to log the activity.
	 */
	private boolean isLoggingEnabled() {
		Boolean wrapper = (Boolean) getBooleanConfigProperty(PROPERTY_FLOATING_LICENSE_ENABLE_LOGGING);
		boolean enabled = wrapper;
		return enabled;
	}

	private void setLogFile(FloatingLicenseLogFile logFile) {
		this.logFile = logFile;
	}

	private void assertJazzAdminPermission() throws PermissionDeniedException {
		IPermissionService service = (IPermissionService) getService(IPermissionService.class);
		service.assertPermission("JazzAdmins"); //$NON-NLS-1$
	}

	/*
	 * Retrieve the log of license checkout activity.
	 */
	private void handleLogRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// Only JazzAdmins may read the log; anyone else gets 403.
			assertJazzAdminPermission();
		} catch (PermissionDeniedException e) {
			writeException(request, response, HttpServletResponse.SC_FORBIDDEN, e);
			return;
		}
		FloatingLicenseLogFile floatingLogFile = getLogFile();
		if (floatingLogFile == null) {
			return;
		}
		// copy the contents of the log to the output stream
		String contentType = floatingLogFile.getContentType();
		response.setContentType(contentType);
		Charset charset = getCharset(request);
		String encoding = charset.name();
		response.setCharacterEncoding(encoding);
		OutputStream outputStream = response.getOutputStream();
		try {
			floatingLogFile.writeLogToStream(outputStream, charset);
		} finally {
			outputStream.close();
		}
	}

	private Charset getCharset(HttpServletRequest request) {
		HttpUtil.CharsetEncoding encoding = ServerHttpUtil.getCharset(request);
		Charset charset = encoding.toCharset();
		return charset;
	}

	/**
	 * Fails the service if floating license support is not in the subscription. If that
	 * is the case, it sets an error in the response and returns true. Otherwise returns false.
	 */
	private boolean failIfMissingFloatingSupport(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		ILicenseChecker service = (ILicenseChecker) getService(ILicenseChecker.class);
		try {
			// Without the floating license support, every request is answered with 402.
			service.assertLicense("com.ibm.team.repository.support.floatingLicenses"); //$NON-NLS-1$
			return false;
		} catch (LicenseNotGrantedException exp) {
			writeException(request, response, 402, exp);
			return true;
		}
	}

	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (failIfMissingFloatingSupport(request, response)) {
			return;
		}
		// Routing: "licenses" lists the types, "log" returns the activity log, licenses/{id}
		// returns the key, and licenses/{id}/in-use returns the use data. Anything else gets 400.
		if ("licenses".equals(uri)) { //$NON-NLS-1$
			listLicenses(response);
			return;
		}
		if ("log".equals(uri)) { //$NON-NLS-1$
			handleLogRequest(request,response);
			return;
		}
		Matcher licenseMatcher = licensePattern.matcher(uri);
		if (licenseMatcher.matches()) {
			try {
				// A missing parameter parses as false, so only the policy is sent by default.
				boolean includeFullJar = Boolean.parseBoolean(request.getParameter(PARAM_INCLUDE_FULL_JAR));
				getLicense(licenseMatcher.group(1), request, response, includeFullJar);
			} catch (TeamRepositoryException e) {
				log.debug("Problem in FloatingLicenseService.perform_GET(), see following message for stack"); //$NON-NLS-1$
				log.error(e.getMessage(), e);
				writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
			return;
		}
		Matcher useMatcher = inusePattern.matcher(uri);
		if (useMatcher.matches()) {
			getLicenseUseData(useMatcher.group(1), request, response);
			return;
		}
		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	}

	/**
	 * Retrieve the (unexpired) checkouts for a given policy.
	 * 
	 * @param policyId the policy id for which to retrieve the lease information
	 * @return the unexpired leases for the policy
	 * @throws TeamRepositoryException
	 */
	public FloatingLicenseLease[] getLicenseCheckouts(String policyId) throws TeamRepositoryException {
		return getLicenseCheckouts(policyId, true /* don't include expired items */);
	}

	/**
	 * Get the set of active checkouts for a given policy Id. Passing false for current means that all checkouts
	 * returned.
	 */
	private FloatingLicenseLease[] getLicenseCheckouts(String policyId, boolean useCurrent)
			throws TeamRepositoryException {
		if (policyId == null) {
			throw new IllegalArgumentException("The policyId must not be null"); //$NON-NLS-1$
		}
		BaseFloatingLicenseLeaseQueryModel.FloatingLicenseLeaseQueryModel r = BaseFloatingLicenseLeaseQueryModel.FloatingLicenseLeaseQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(r);
		IStringInputArg policyArg = query.newStringArg();
		IPredicate predicate = r.policy().policyId()._eq(policyArg);
		// With useCurrent, only leases expiring after now are returned; otherwise expired leases
		// are included as well.
		Object[] args = null;
		if (useCurrent) {
			IDateTimeInputArg expirationArg = query.newDateTimeArg();
			predicate = predicate._and(r.expirationDate()._gt(expirationArg));
			args = new Object[] { policyId, new Timestamp(System.currentTimeMillis()) };
		} else {
			args = new Object[] { policyId };
		}
		query.filter(predicate);
		IItemQueryResult queryResults = getQueryService().queryItems(query, args);
		List<FloatingLicenseLease> leaseList = new ArrayList<FloatingLicenseLease>(10);
		try {
			while (queryResults.hasNext()) {
				// Handles are fetched in pages of 2048, and null entries from fetchItems are
				// skipped.
				IItemHandle[] handles = queryResults.nextHandles(2048);
				IItem[] items = getRepositoryItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
				for (IItem item : items) {
					if (item != null) {
						leaseList.add((FloatingLicenseLease) item);
					}
				}
			}
		} finally {
			queryResults.close();
		}
		return leaseList.toArray(new FloatingLicenseLease[leaseList.size()]);
	}

	/*
	 * Create and send a JSON representation of the use data for a given policy.
	 */
	@SuppressWarnings("unchecked")
	private void getLicenseUseData(String policyId, HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		FloatingLicenseLease[] policyCheckouts;
		try {
			policyId = convertPolicyId(policyId);
			policyCheckouts = getLicenseCheckouts(policyId);
		} catch (TeamRepositoryException e) {
			log.debug("Problem in FloatingLicenseService.getLicenseUseData(), see following message for stack"); //$NON-NLS-1$
			log.error(e.getMessage(), e);
			writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			return;
		}
		JSONArray checkoutList = new JSONArray();
		IPrimitiveHandler dateSerializer = IPrimitiveRegistry.INSTANCE.getHandler(Date.class);
		for (FloatingLicenseLease user : policyCheckouts) {
			JSONObject checkout = new JSONObject();
			checkout.put("userId", user.getUserId()); //$NON-NLS-1$
			checkout.put("server", user.getServer()); //$NON-NLS-1$
			checkout.put("operationId", user.getOperationId()); //$NON-NLS-1$
			try {
				String startTimeString = (String) dateSerializer.objectToString(user.getStartDate());
				checkout.put("startTime", startTimeString); //$NON-NLS-1$
			} catch (SerializeException e) {
				// just don't set, not a critical property
			}
			try {
				String endTimeString = (String) dateSerializer.objectToString(user.getExpirationDate());
				checkout.put("endTime", endTimeString); //$NON-NLS-1$
			} catch (SerializeException e) {
				// just don't set, not a critical property
			}
			checkoutList.add(checkout);
		}
		JSONObject responseObj = new JSONObject();
		// "used" counts only unexpired leases. A start or end time that fails to serialize is left
		// out of its entry.
		responseObj.put("used", policyCheckouts.length); //$NON-NLS-1$
		responseObj.put("checkouts", checkoutList); //$NON-NLS-1$
		writeResponse(responseObj, response);
	}

	/*
	 * Enable return of checkouts in a transactional context for the current thread.
	 */
	private void enableThreadLocalCache() {
		Map<CacheKey, ExternalLicenseCheckout> cache = checkoutCache.get();
		if (cache != null) {
			throw new IllegalStateException("Nested calls to enableThreadLocalTokenCache are not allowed."); //$NON-NLS-1$
		}
		checkoutCache.set(new HashMap<CacheKey, ExternalLicenseCheckout>(1));
	}

	/*
	 * Disable transaction-based checkout returns and return any cached checkouts.
	 * 
	 * The cache must be cleared before calling the return methods as the
	 * return methods check the cache for an active checkout.
	 */
	private void disableThreadLocalCache() {
		Map<CacheKey, ExternalLicenseCheckout> cache = checkoutCache.get();
		if (cache != null) {
			checkoutCache.set(null);
			// Anything still cached here was released by a failed attempt and never reused, so it
			// now really goes back to the provider. For an ExternalCheckoutCacheKey, getPolicyId
			// yields the "external-" prefixed id. The external license return path uses that id
			// only to build a cache key.
			for (Map.Entry<CacheKey, ExternalLicenseCheckout> entry : cache.entrySet()) {
				String policyId = entry.getKey().getPolicyId();
				ExternalLicenseCheckout checkout = entry.getValue();
				handleReturnExternalCheckout(checkout, policyId);
			}
		}
	}

	/**
	 * Handle the POST of a license checkout request. The policy id is extracted, then the checkout is handled as a
	 * transactional request.
	 */
	@Override
	public void perform_POST(String uri, final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		if (failIfMissingFloatingSupport(request, response)) {
			return;
		}
		Matcher checkoutMatcher = inusePattern.matcher(uri);
		if (checkoutMatcher.matches()) {
			try {
				final String policyId = convertPolicyId(checkoutMatcher.group(1));
				// run() may only throw TeamRepositoryException. An IOException from writing the
				// response is therefore returned as the result and rethrown once the transaction
				// is over.
				IOException exp = TeamServiceContext.runAsAdmin(new ITransactionRunnable<IOException>() {
					public IOException run() throws TeamRepositoryException {
						// The cache is opened inside the runnable and closed in its finally. Each
						// transaction attempt therefore starts with an empty map, and the thread
						// never keeps one afterwards. A leftover map would make the next
						// enableThreadLocalCache throw IllegalStateException.
						enableThreadLocalCache();
						try {
							handleCheckout(policyId, request, response);
						} catch (IOException e) {
							return e;
						} finally {
							disableThreadLocalCache();
						}
						return null;
					}
				});
				if (exp != null) {
					throw exp;
				}
			} catch (TeamRepositoryException exp) {
				writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exp);
			}
			return;
		} else {
			super.perform_POST(uri, request, response);
		}
	}

	/**
	 * Handle the PUT of a checkout request.
	 */
	@Override
	public void perform_PUT(String uri, final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		if (failIfMissingFloatingSupport(request, response)) {
			return;
		}
		Matcher userMatcher = userPattern.matcher(uri);
		if (userMatcher.matches()) {
			final String leaseIdString = userMatcher.group(2);
			final UUID leaseId;
			try {
				// A malformed lease id is answered with 404, the same as an unknown lease.
				leaseId = UUID.valueOf(leaseIdString);
			} catch (IllegalArgumentException e) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			try {
				IOException exp = TeamServiceContext.runAsAdmin(new ITransactionRunnable<IOException>() {
					public IOException run() throws TeamRepositoryException {
						try {
							handleExtendLicense(leaseId, response);
						} catch (IOException exp) {
							return exp;
						}
						return null;
					}
				});
				if (exp != null) {
					throw exp;
				}
			} catch (TeamRepositoryException e) {
				log.debug("Problem in FloatingLicenseService.perform_PUT(), see following message for stack"); //$NON-NLS-1$
				log.error(e.getMessage(), e);
				writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
			return;
		} else {
			super.perform_PUT(uri, request, response);
		}
	}

	/*
	 * loop while trying to extend (save) the lease until it either works
	 * or something other than RETRY_NEEDED result is given. 
	 */
	private void handleExtendLicense(UUID useId, HttpServletResponse response) throws IOException,
			TeamRepositoryException {
		// RETRY_NEEDED only leaves the switch, so the loop fetches the lease again through
		// getLease and extends the fresh copy. A lease that has expired in the meantime is deleted
		// by getLease and answered with 404.
		while (true) {
			FloatingLicenseLease lease;
			try {
				lease = getLease(useId);
			} catch (ItemNotFoundException e) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			ExtendLeaseResult result = extendLease(lease, response);
			switch (result) {
			case RETRY_NEEDED:
				break;
			case SUCCESS:
				return;
			// The lease was deleted, either because it expired or something else went wrong when we tried to extend it. 
			case LEASE_DELETED:
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
	}

	/*
	 * Attempt to extend an external lease, such as a concurrent or token lease.
	 */
	private void extendExternalLease(ExternalLicenseCheckout checkout) throws TeamRepositoryException {
		IExternalLicenseService externalService = getExternalLicenseService();

		long expiration = 0;
		debug("Entering extendExternalLease"); //$NON-NLS-1$
		String providerId = checkout.getProvider();
		String checkoutId = checkout.getData();
		if (checkout instanceof TokenCheckout) {
			expiration = externalService.renewTokens(providerId, checkoutId);
		} else {
			expiration = externalService.renewLicense(providerId, checkoutId);
		}
		Timestamp ts = new Timestamp(expiration);
		debug("Extended external lease, expiration :", ts); //$NON-NLS-1$
		checkout.setExpirationDate(ts);
		debug("Exiting extendExternalLease"); //$NON-NLS-1$
	}

	/**
	 * The cached policy is read first and set on the copy explicitly, so the working copy carries
	 * it whatever getWorkingCopy does with that field.
	 */
	private FloatingLicenseLease createWorkingCopy(FloatingLicenseLease lease) {
		FloatingLicensePolicy cachedPolicy = lease.getCachedPolicy();
		FloatingLicenseLease newLease = (FloatingLicenseLease) lease.getWorkingCopy();
		newLease.setCachedPolicy(cachedPolicy);
		return newLease;
	}

	/*
	 * Handle the extension of a license lease.
	 * 
	 * If this is a non-external lease, all that is necessary is that the
	 * lease's expiration date is advanced. If it is an external lease type,
	 * then the external service must extend its lease. If it is no longer
	 * granted, the lease is deleted.
	 *  
	 */
	private ExtendLeaseResult extendLease(FloatingLicenseLease lease, HttpServletResponse response)
			throws TeamRepositoryException, IOException {
		lease = createWorkingCopy(lease);
		debug("Entering extendLease for:", lease.getOperationId()); //$NON-NLS-1$
		// This is set only when this call checked out a new external lease. The finally below
		// hands that checkout back if the save does not succeed.
		String policyIdForReturn = null;
		ExternalLicenseCheckout exCheckout = lease.getExternalCheckout();
		Timestamp newExpiration;
		if (exCheckout != null) {
			debug("extendLease: Found exiting external checkout:", lease.getOperationId()); //$NON-NLS-1$
			try {
				// For an external lease, the provider's renewal sets the new expiration on
				// exCheckout, and the lease expiration is copied from it below.
				extendExternalLease(exCheckout);
			} catch (TokenLeaseNotFoundException ex) {
				// The provider no longer knows the token lease, so check out new tokens.
				debug("extendLease: TokenLeaseNotFoundException:", ex.getMessage()); //$NON-NLS-1$
				TokenCheckout tCheckout = (TokenCheckout) exCheckout;
				FloatingLicensePolicyHandle policyHandle = (FloatingLicensePolicyHandle) lease.getPolicy();
				FloatingLicensePolicy policy = (FloatingLicensePolicy) getRepositoryItemService().fetchItem(policyHandle,
						IRepositoryItemService.COMPLETE);
				policy = (FloatingLicensePolicy) policy.getWorkingCopy();
				policyIdForReturn = policy.getPolicyId();
				exCheckout = handleTokenCheckout((int) tCheckout.getCount(), policyIdForReturn,
						lease.getApplication(), lease.getUserId());
				lease.setExternalCheckout(exCheckout);
			} catch (ExternalLicenseLeaseNotFoundException ex) {
				// The provider no longer knows the external lease, so check out a new one.
				debug("extendLease: ExternalLicenseLeaseNotFoundException:", ex.getMessage()); //$NON-NLS-1$
				FloatingLicensePolicyHandle policyHandle = (FloatingLicensePolicyHandle) lease.getPolicy();
				FloatingLicensePolicy policy = (FloatingLicensePolicy) getRepositoryItemService().fetchItem(policyHandle,
						IRepositoryItemService.COMPLETE);
				policy = (FloatingLicensePolicy) policy.getWorkingCopy();
				policyIdForReturn = policy.getPolicyId();
				exCheckout = handleExternalLicenseCheckout(policyIdForReturn, lease.getUserId(), lease.getApplication());
				lease.setExternalCheckout(exCheckout);
			} catch (ExternalLicenseNotGrantedException ex) {
				// External service is no longer offering this lease type to us
				// Delete the lease and pass the error on
				debug("extendLease: ExternalLicenseNotGrantedException:", ex.getMessage()); //$NON-NLS-1$
				try {
					deleteLease(lease, "extend failure"); //$NON-NLS-1$
				} catch (StaleDataException e) {
					// someone else fixed it, but either way,
					// the user no longer has a lease
				}
				// The lease is already deleted, so the not-granted error is passed to the caller
				// rather than being reported as LEASE_DELETED.
				throw ex;
			}
			newExpiration = exCheckout.getExpirationDate();
			debug(true, "extendLease: Lease for: \"{0}\" extended, new exp date (from external): {1}", //$NON-NLS-1$
					lease.getOperationId(), newExpiration.toString());
		} else {
			debug("extendLease: No exiting external checkout:", lease.getOperationId()); //$NON-NLS-1$
			// A local lease is extended from now, not from its old expiration. For example, a 1800
			// s lease time gives now + 1,800,000 ms.
			int timeoutPeriod = getLeaseTimeInMs();
			newExpiration = new Timestamp(System.currentTimeMillis() + timeoutPeriod);
			debug(true, "extendLease: Lease for: \"{0}\" extended, new exp date: {1}", lease.getOperationId(), //$NON-NLS-1$
					newExpiration.toString());
		}
		lease.setExpirationDate(newExpiration);
		boolean success = false;
		try {
			// The expiration is saved on a working copy. A StaleDataException means the lease
			// changed after it was read; RETRY_NEEDED makes the caller fetch it again and retry.
			getRepositoryItemService().saveItem(lease);
			success = true;
		} catch (StaleDataException e) {
			debug(true, "extendLease: Save Item: returning RETRY_NEEDED for: {0}, exception={1}", //$NON-NLS-1$
					lease.getOperationId(), e.getMessage());
			return ExtendLeaseResult.RETRY_NEEDED;
		} catch (ItemNotFoundException e) {
			debug(true, "extendLease: Save Item: returning LEASE_DELETED for: {0}, exception={1}", //$NON-NLS-1$
					lease.getOperationId(), e.getMessage());
			// The lease is no longer valid. This may mean the item was deleted, e.g., due to a return
			// or the lease expiring. Return and let the caller handle it. 
			return ExtendLeaseResult.LEASE_DELETED;
		} finally {
			if (success == false && policyIdForReturn != null) {
				debug(true, "extendLease: extend unsuccessful -- returning external checkout: {0}, policy id={1}", //$NON-NLS-1$
						lease.getOperationId(), policyIdForReturn);
				handleReturnExternalCheckout(exCheckout, policyIdForReturn);
			}
		}
		// The timeout is clamped to 0 when the new expiration already lies in the past.
		long timeout = newExpiration.getTime() - System.currentTimeMillis();
		writeCheckoutResponse(response, timeout > 0 ? timeout : 0, lease);
		log(lease, "extend"); //$NON-NLS-1$
		debug("Exiting extendLease for:", lease.getOperationId()); //$NON-NLS-1$
		return ExtendLeaseResult.SUCCESS;
	}

	/**
	 * Fetch the licencePolicy from a lease.
	 * 
	 * @param lease
	 *            the lease for which to fetch the policy.
	 * @param createWorkingCopy
	 *            if true, a working copy will be returned
	 */
	private FloatingLicensePolicy fetchFloatingLicensePolicy(FloatingLicenseLease lease, boolean createWorkingCopy)
			throws TeamRepositoryException {
		FloatingLicensePolicyHandle policyHandle = (FloatingLicensePolicyHandle) lease.getPolicy();
		FloatingLicensePolicy policy = (FloatingLicensePolicy) getRepositoryItemService().fetchItem(policyHandle,
				IRepositoryItemService.COMPLETE);
		if (createWorkingCopy) {
			policy = (FloatingLicensePolicy) policy.getWorkingCopy();
		}
		return policy;
	}

	/**
	 * Handle the return (DELETE) of a license lease.
	 */
	@Override
	public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (failIfMissingFloatingSupport(request, response)) {
			return;
		}
		Matcher userMatcher = userPattern.matcher(uri);
		if (userMatcher.matches()) {
			final String policyId = userMatcher.group(1);
			final String leaseIdString = userMatcher.group(2);
			final UUID leaseId;
			try {
				leaseId = UUID.valueOf(leaseIdString);
			} catch (IllegalArgumentException e) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// The policy id from the URI is used only for logging. The lease is found by its id
			// alone.
			handleReturnLicense(policyId, leaseId, request, response);
			return;
		} else {
			super.perform_DELETE(uri, request, response);
		}
	}

	private void handleReturnLicense(final String policyId, final UUID leaseId, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		try {
			TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					returnCheckout(policyId, leaseId);
					return null;
				}
			});
			response.sendError(200);
		} catch (TeamRepositoryException e) {
			log.debug("Problem in FloatingLicenseService.handleReturnLicense(), see following message for stack"); //$NON-NLS-1$
			log.error(e.getMessage(), e);
			writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	/*
	 * Get the lease given its uuid. Local method used to get the up-to-date copy
	 * when changes are pending.
	 * 
	 * This method will automatically delete the lease if it is expired.
	 * It will loop until it either:
	 * A) finds a lease that is not expired and returns it
	 * B) the lease does not exist, and throws the ItemNotFound exception. 
	 */
	private FloatingLicenseLease getLease(UUID useId) throws TeamRepositoryException {
		debug("Entering getLease"); //$NON-NLS-1$
		FloatingLicenseLease lease;
		// Each pass refetches the lease by id. An expired lease is deleted, and the next fetch
		// then throws ItemNotFoundException to the caller. A StaleDataException from the delete
		// just leads to another fetch.
		while (true) {
			IItemHandle leaseHandle = FloatingLicenseLease.ITEM_TYPE.createItemHandle(useId, null);
			lease = (FloatingLicenseLease) getRepositoryItemService().fetchItem(leaseHandle,
					IRepositoryItemService.COMPLETE);
			debug("getLease: fetched lease"); //$NON-NLS-1$
			// A lease whose expiration equals the current time still counts as valid, because
			// before() is strict.
			if (!lease.getExpirationDate().before(new Date())) {
				break;
			}
			try {
				debug("getLease: lease expired, deleting"); //$NON-NLS-1$
				deleteLease(lease, "expire"); //$NON-NLS-1$
			} catch (StaleDataException e) {
				debug("getLease: lease stale, fetching again"); //$NON-NLS-1$
			}
		}
		// The policy is fetched fresh and attached as the cached policy, so later steps can read
		// it from the lease.
		FloatingLicensePolicy policy = (FloatingLicensePolicy) getRepositoryItemService().fetchItem(lease.getPolicy(),
				IRepositoryItemService.COMPLETE);
		lease.setCachedPolicy(policy);
		debug("Exiting getLease: lease expiration date=", lease.getExpirationDate().toString()); //$NON-NLS-1$
		return lease;
	}

	/*
	 * Allow clients to send the id of a license key instead of the license type id. We only
	 * do this if the id provided is not a valid license type id.
	 */
	private String convertPolicyId(String policyId) throws TeamRepositoryException {
		// For each type, its own id is compared before its keys. A matching key id maps to the
		// type that holds it. An id matching neither is returned unchanged.
		IInternalLicenseAdminService adminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
		for (IClientAccessLicenseType type : adminService.getLocalFloatingLicenseTypes()) {
			if (type.getId().equals(policyId)) {
				return policyId;
			} else {
				for (Object element : type.getKeys()) {
					IContributorLicenseKey key = (IContributorLicenseKey) element;
					if (key.getId().equals(policyId)) {
						return type.getId();
					}
				}
			}
		}
		return policyId;
	}

	/*
	 * Get the policy item for the license type, creating it if requested and not yet present.
	 */
	private FloatingLicensePolicy getLicensePolicy(String policyId, boolean create) throws TeamRepositoryException {
		BaseFloatingLicensePolicyQueryModel.FloatingLicensePolicyQueryModel r = BaseFloatingLicensePolicyQueryModel.FloatingLicensePolicyQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(r);
		query.filter(r.policyId()._eq(query.newStringArg()));
		query.setResultLimit(1);
		IItemQueryResult queryResult = getQueryService().queryItems(query, new Object[] { policyId });
		try {
			if (queryResult.hasNext()) {
				IItemHandle itemHandle = queryResult.nextHandle();
				try {
					return (FloatingLicensePolicy) getRepositoryItemService().fetchItem(itemHandle,
							IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					// nextHandle() can return a deleted item.
				}
			}
		} finally {
			queryResult.close();
		}

		if (create) {
			FloatingLicensePolicy newPolicy = (FloatingLicensePolicy) FloatingLicensePolicy.ITEM_TYPE.createItem();
			newPolicy.setContextId(IContext.PUBLIC);
			newPolicy.setActiveLeases(0);
			newPolicy.setPolicyId(policyId);
			try {
				return (FloatingLicensePolicy) getRepositoryItemService().saveItem(newPolicy);
			} catch (TeamRepositoryException e) {
				// retry by looking up a policy that was created concurrently
				try {
					FloatingLicensePolicy conflictingPolicy = getLicensePolicy(policyId, false);
					if (conflictingPolicy != null) {
						return conflictingPolicy;
					}
					// No policy was found after the failed save, so creation is tried again. This
					// recursion continues as long as saves fail and lookups find nothing. If a
					// lookup itself fails, the original save error is thrown.
					return getLicensePolicy(policyId, true);
				} catch (TeamRepositoryException e1) {
					// retry failed, so expose the original error
					throw e;
				}
			}
		}

		return null;
	}

	/*
	 * Delete a lease, decrement the active lease count of its policy, return any external
	 * checkout and update the usage counters.
	 * 
	 * This call can result in concurrent access to the policy items. By retrying the lock operation in a loop, failure
	 * is eliminated.
	 */
	private void deleteLease(final FloatingLicenseLease lease, String logAction) throws TeamRepositoryException {
		debug(true, "Entering deletingLease for: action={0}, user id={1}, operation={2}, expiration={3}", logAction, //$NON-NLS-1$
				lease.getUserId(), lease.getOperationId(), lease.getExpirationDate());
		String policyId = null;
		// Each pass refetches the policy so the decrement starts from the stored count. A
		// StaleDataException from the transaction starts a new pass with a fresh policy.
		while (true) {
			// Get a fresh copy of the policy on each loop
			FloatingLicensePolicy policy;
			try {
				policy = fetchFloatingLicensePolicy(lease, false);
				policyId = policy.getPolicyId();
			} catch (ItemNotFoundException e) {
				// Policy has been removed. Delete the lease without updating the counters.
				getRepositoryItemService().deleteItem(lease);
				debug(true,
						"Could not fetch the policy for lease: user={0}, operation={1}, app={2}, server={3}. Deleting lease. Counters not updated.", //$NON-NLS-1$
						lease.getUserId(), lease.getOperationId(), lease.getApplication(), lease.getServer());
				return;
			}
			if (lease.getCachedPolicy() == null) {
				lease.setCachedPolicy(policy);
			}
			try {
				((ITransactionService) getService(ITransactionService.class)).runInTransaction(false,
					new ITransactionRunnable<Object>() {
					public Object run() throws TeamRepositoryException {
						FloatingLicensePolicy newPolicy = (FloatingLicensePolicy) policy.getWorkingCopy();
						// If the count is already 0, the leases are recounted, including expired
						// ones, and one is subtracted for the lease being deleted. For example, 3
						// stored leases give 2. With none stored, the count is saved as read.
						if (policy.getActiveLeases() > 0) {
							newPolicy.setActiveLeases(policy.getActiveLeases() - 1);
						} else {
							// this should never be able to happen. If it does, recover by counting the 
							// leases, and subtract 1 before saving. 
							log.error(NLS.bind(
									Messages.getClientString(NLS_TOO_MANY_RETURNS),
									policy.getPolicyId()
							));
							long numCheckouts = getLicenseCheckouts(convertPolicyId(policy.getPolicyId()), false).length;
							if (numCheckouts > 0) {
								newPolicy.setActiveLeases(numCheckouts - 1);
							}
						}
						// The policy decrement and the lease deletion share one transaction, so
						// activeLeases never drops without the lease going away too.
						getRepositoryItemService().saveItemInTxn(newPolicy);
						getRepositoryItemService().deleteItemInTxn(lease);
						return null;
					}			
				});
			} catch (StaleDataException e) {
				// Retry with new policy object
				continue;
			}
			// The external checkout is handed back only after the transaction committed. A pass
			// retried after a stale policy therefore never returns it twice.
			if (lease.getExternalCheckout() != null) {
				FloatingLicenseLease workingCopy = (FloatingLicenseLease) lease.getWorkingCopy();
				ExternalLicenseCheckout exCheckout = workingCopy.getExternalCheckout();
				workingCopy.setExternalCheckout(null);
				handleReturnExternalCheckout(exCheckout, policyId);
			}
			Date startTime = lease.getStartDate();
			Date deleteTime = new Date(); // current time
			// Use time ends at the expiration when the lease ran out before it was deleted. For
			// example, start 10:00, expiry 10:30 and pruned at 11:00 records 30 minutes.
			if (lease.getExpirationDate().before(deleteTime)) {
				deleteTime = lease.getExpirationDate();
			}
			long useTime = deleteTime.getTime() - startTime.getTime();
			getLicenseUsageTrackerService().updateIntegralRangeCounter(getCheckoutTimeCounter(COUNTER_FACET_ALL_SERVERS, policyId),
					useTime);
			getLicenseUsageTrackerService().updateIntegralRangeCounter(getCheckoutTimeCounter(lease.getServer(), policyId),
					useTime);
			// The per-user checkout time counter is keyed as "user@server".
			String userIdServerPair = String.format("%s@%s", lease.getUserId(), lease.getServer()); //$NON-NLS-1$
			getLicenseUsageTrackerService().updateIntegralRangeCounter(getCheckoutTimeCounter(userIdServerPair, policyId),
					useTime);
			getLicenseUsageTrackerService().decrementCounter(getConcurrentUseCounter(COUNTER_FACET_ALL_SERVERS, policyId), 1);
			getLicenseUsageTrackerService().decrementCounter(getConcurrentUseCounter(lease.getServer(), policyId), 1);
			debug(true, "Exiting deletingLease for: action={0}, user id={1}, operation={2}, expiration={3}", logAction, //$NON-NLS-1$
					lease.getUserId(), lease.getOperationId(), lease.getExpirationDate());
			log(lease, logAction);
			break;
		}
	}

	/*
	 * Return the checkout with the given lease id. Retries when the lease was
	 * changed concurrently.
	 */
	private void returnCheckout(String policyId, UUID leaseId) throws TeamRepositoryException {
		debug("Enter returnCheckout"); //$NON-NLS-1$
		try {
			while (true) {
				debug(true, "returnCheckout: Returning checkout, policy id={0}}, lease id={1}:", policyId, leaseId); //$NON-NLS-1$
				FloatingLicenseLease lease;
				try {
					// A lease that no longer exists counts as returned, so repeating a DELETE has
					// no further effect.
					lease = getLease(leaseId);
				} catch (ItemNotFoundException e) {
					// The client is returning a lease that has already been deleted. There is no more work to do.
					debug("returnCheckout: ItemNotFoundException=", e.getMessage()); //$NON-NLS-1$
					return;
				}
				try {
					deleteLease(lease, "checkin"); //$NON-NLS-1$
					return;
				} catch (StaleDataException e) {
					// Someone else got there first, so retry.
					debug("returnCheckout: StaleDataException, retrying"); //$NON-NLS-1$
					continue;
				}
			}
		} finally {
			debug(true, "Exiting returnCheckout for: policy id={0}}, lease id={1}:", policyId, leaseId); //$NON-NLS-1$
		}
	}

	/*
	 * Return the counter for the concurrent use of a license on a given server.
	 */
	private IScalarCounter getConcurrentUseCounter(String serverName, String licenseId) {
		return getLicenseUsageTrackerService().createScalarCounter(COUNTER_GROUP_CONCURRENT_USE, licenseId, serverName);
	}

	/*
	 * Return the counter for checkout time for a license.
	 */
	private IIntegralRangeCounter getCheckoutTimeCounter(String serverName, String licenseId) {
		return getLicenseUsageTrackerService().createIntegralRangeCounter(COUNTER_GROUP_CHECKOUT_TIME, licenseId,
				serverName);
	}

	/*
	 * Return the counter for denials for the license per server.
	 */
	private IScalarCounter getLicenseDenialCounter(String serverName, String licenseId) {
		return getLicenseUsageTrackerService().createZeroableScalarCounter(COUNTER_LICENSE_DENIALS, licenseId, serverName);
	}

	/*
	 * Get an existing lease for a given policy, workspace and user.
	 * A check is made to make sure the item has not been deleted because of a race condition.
	 */
	private FloatingLicenseLease findExistingLease(FloatingLicensePolicy licensePolicy, String repoRoot, String userId)
			throws TeamRepositoryException {
		debug("Entering findExistingLease"); //$NON-NLS-1$
		BaseFloatingLicenseLeaseQueryModel.FloatingLicenseLeaseQueryModel r = BaseFloatingLicenseLeaseQueryModel.FloatingLicenseLeaseQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(r);
		IItemHandleInputArg policyArg = query.newItemHandleArg();
		IStringInputArg repoRootArg = query.newStringArg();
		IStringInputArg userIdArg = query.newStringArg();
		// A lease is identified by policy, repository root and user, and at most one match is
		// read.
		query.filter(r.policy()._eq(policyArg)._and(r.repoRootId()._eq(repoRootArg)._and(r.userId()._eq(userIdArg))));
		query.setResultLimit(1);
		IItemQueryResult queryResult = getQueryService().queryItems(query,
				new Object[] { licensePolicy, repoRoot, userId });
		try {
			if (queryResult.hasNext()) {
				IItemHandle handle = queryResult.nextHandle();
				try {
					// This goes through getLease, so an expired match is deleted and reported as
					// not found, which gives null here.
					FloatingLicenseLease fll = getLease(handle.getItemId());
					debug(false, "findExistingLease: found lease, op=", fll.getOperationId(), ", expiration=", fll.getExpirationDate().toString()); //$NON-NLS-1$ //$NON-NLS-2$
					return fll;
				} catch (ItemNotFoundException e) {
					debug("findExistingLease: item not found (ItemNotFoundException) returning null: ", e.getMessage()); //$NON-NLS-1$
					// The found lease has been deleted. Return null.
					return null;
				}
			}
			debug("findExistingLease: return null, query did not return anything"); //$NON-NLS-1$
			return null;
		} finally {
			queryResult.close();
			debug("Exiting findExistingLease"); //$NON-NLS-1$
		}
	}

	/*
	 * Try to find an existing lease and extend it.
	 */
	private boolean tryExtendingLease(FloatingLicensePolicy licensePolicy, HttpServletResponse response, String userId,
			String repoRootId) throws TeamRepositoryException, IOException {

		debug("Entering tryExtendingLease"); //$NON-NLS-1$
		try {
			while (true) {
				FloatingLicenseLease existingLease = findExistingLease(licensePolicy, repoRootId, userId);
				if (existingLease != null) {
					debug("tryExtendingLease: existing lease found, attempting to extendLease, current expiration", //$NON-NLS-1$
							existingLease.getExpirationDate());
					// RETRY_NEEDED runs the query again. LEASE_DELETED falls through to return
					// false, and the caller then tries to create a new lease.
					ExtendLeaseResult result = extendLease(existingLease, response);
					switch (result) {
					case RETRY_NEEDED:
						debug("tryExtendingLease: extendLease returned -- RETRY_NEEDED"); //$NON-NLS-1$
						continue;
					case LEASE_DELETED:
						debug("tryExtendingLease: extendLease returned -- LEASE_DELETED, returning false"); //$NON-NLS-1$
						break;
					case SUCCESS:
						debug("tryExtendingLease: extendLease returned -- SUCCESS, returning true"); //$NON-NLS-1$
						return true;
					}
					break;
				} else {
					break;
				}
			}
			debug("tryExtendingLease: could not found a lease, returning false"); //$NON-NLS-1$
			return false;
		} finally {
			debug("Exiting tryExtendingLease"); //$NON-NLS-1$
		}
	}

	/*
	 * Handle a checkout request: extend an existing lease of the requestor or create a new one,
	 * retrying until one of them succeeds or the request is denied.
	 */
	private void handleCheckout(String policyId, HttpServletRequest request, HttpServletResponse response)
			throws IOException, TeamRepositoryException {

		boolean shouldRetry;
		debug(String.format("Entering handleCheckout(policy=%s)", policyId)); //$NON-NLS-1$
		try {
			Reader reader = new InputStreamReader(request.getInputStream(), request.getCharacterEncoding());
			JSONObject obj = (JSONObject) JSONObject.parse(reader);
			final JSONObject requestor = (JSONObject) obj.get("requestor"); //$NON-NLS-1$
			final FloatingLicenseLease lease;

			final String userId = (String) requestor.get("userId"); //$NON-NLS-1$
			String operationId = (String) requestor.get("operationId"); //$NON-NLS-1$
			String repoRootId = (String) requestor.get("repoRoot"); //$NON-NLS-1$
			String repoURL = (String) requestor.get("repoURL"); //$NON-NLS-1$
			String appName = (String) requestor.get("appName"); //$NON-NLS-1$

			int timeoutPeriod = getLeaseTimeInMs();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND, timeoutPeriod);
			// repoURL from the request body names the server. Without it, the remote host of the
			// HTTP request is recorded instead.
			String requestingHost = repoURL;
			if (requestingHost == null) {
				requestingHost = request.getRemoteHost();
			}
			// The template is built once, before the loop. Its start and expiration therefore come
			// from the first attempt even when the loop retries.
			lease = (FloatingLicenseLease) FloatingLicenseLease.ITEM_TYPE.createItem();
			lease.setContextId(IContext.PUBLIC);
			lease.setServer(requestingHost);
			lease.setUserId(userId);
			lease.setStartDate(new Timestamp(System.currentTimeMillis()));
			lease.setExpirationDate(new Timestamp(cal.getTimeInMillis()));
			lease.setOperationId(operationId);
			lease.setRepoRootId(repoRootId);
			lease.setApplication(appName);
			
			/*
			 * Try to extend any existing leases. If that fails, try to create a new one.
			 * If that fails, loop and try extend and/or create again until the work is done.
			 */
			while (true) {
				// The policy is re-read on every pass, and created if missing, so the lease count
				// and state id used below are current.
				FloatingLicensePolicy licensePolicy = getLicensePolicy(policyId, true);
				debug(true, "handleCheckout: Attempting lease extend: operation={0}, expiration={1}", lease //$NON-NLS-1$
						.getOperationId(), lease.getExpirationDate());
				boolean success = tryExtendingLease(licensePolicy, response, userId, repoRootId);
				if (success) {
					break;
				}
				debug(true, "handleCheckout: Could not extend, attempting createNewLease: op={0}",lease //$NON-NLS-1$
						.getOperationId(), lease.getExpirationDate());
				shouldRetry = tryCreateNewLease(request, response, licensePolicy, lease);
				debug("handleCheckout: Should retry extendLease:", shouldRetry); //$NON-NLS-1$
				if (!shouldRetry) {
					return;
				}
			}

		} finally {
			debug("Exiting handleCheckout"); //$NON-NLS-1$
		}
	}

	/*
	 * Make a new floating license lease. The leaseTemplate was created in the calling method, but not yet associated
	 * with a policy.
	 */
	private boolean tryCreateNewLease(HttpServletRequest request, HttpServletResponse response,
			FloatingLicensePolicy licensePolicy, FloatingLicenseLease leaseTemplate) throws TeamRepositoryException,
			IOException {
		// Returns true when the caller should loop again: leases were pruned, the policy changed,
		// or the save conflicted. Returns false once a response has been written, either the new
		// lease or a denial.
		debug("Entering tryCreateNewLease"); //$NON-NLS-1$
		try {
			String policyId = licensePolicy.getPolicyId();
			// The lease is either counted against the floating license key or external (which
			// could be a token or external digital lease).
			IInternalLicenseAdminService internalLicenseAdminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
			IClientAccessLicenseType licenseType = getLicenseType(policyId);
			int totalCount = internalLicenseAdminService.getTotalUserCountForLocalFloatingLicense(licenseType);
			int tokenCost = internalLicenseAdminService.getTokenCost(licenseType);
			ExternalLicenseCheckout extCheckout = null;
			String requestingAppName = leaseTemplate.getApplication();
			// A negative total count means local leases are unlimited. When the limit is reached,
			// a license with a positive token cost can still be granted by checking out tokens.
			if (totalCount < 0 || licensePolicy.getActiveLeases() < totalCount) {
				if (licenseType.isExternal()) {
					ExternalFeatureSet featureSet = licenseType.getExternalFeatureSet();
					extCheckout = handleExternalLicenseCheckout(featureSet, policyId, leaseTemplate.getUserId(),
							leaseTemplate.getApplication());
				}
			} else {
				// Try to clean up some leases before bailing. 
				PruneResult result = pruneExpiredLeases();
				if (result.getDeleted() > 0) {
					// Can't go ahead and give a lease until our caller has tried to extend an
					// existing lease. There may be one around that has now expired and has no hope
					// of being renewed.
					return true;
				}
				// check to see that the number of leases on the policy has not changed
				FloatingLicensePolicy newPolicy = getLicensePolicy(policyId, true);
				// A different state id means another request saved the policy after it was read,
				// for example when a lease was returned. The caller then retries instead of
				// denying on a stale count.
				if (!newPolicy.getStateHandle().getStateId().equals(licensePolicy.getStateHandle().getStateId())) {
					return true;
				} else {
					// A token cost of zero or less means there is no token fallback. The request
					// is denied with 503 and counted once for all servers and once for the
					// requesting server.
					if (tokenCost <= 0) {
						// no more leases are available, deny the request
						getLicenseUsageTrackerService().incrementCounter(
								getLicenseDenialCounter(COUNTER_FACET_ALL_SERVERS, policyId), 1);
						getLicenseUsageTrackerService().incrementCounter(
								getLicenseDenialCounter(leaseTemplate.getServer(), policyId), 1);
						String licenseName = getLicenseName(policyId);
						LicenseNotGrantedException notGrantedException = new LicenseNotGrantedException(
								NLS.bind(
										Messages.getClientString("FloatingLicenseService.NoMoreLicensesAvailable"), //$NON-NLS-1$
										new String[] { licenseName }));
						writeException(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, notGrantedException);
						return false;
					} else {
						// The license is defined in terms of tokens. Handle this as a special case.
						extCheckout = handleTokenCheckout(tokenCost, policyId, requestingAppName,
								leaseTemplate.getUserId());
					}
				}
			}

			// At this point, we have:
			// the policy associated with the license going to be assigned to the new lease
			// the opportunity for one more lease to be taken out against the license
			// possibly an external lease object
			// leaseTemplate -- a fully created lease object that we need to associate with the policy.

			if (extCheckout != null) {
				leaseTemplate.setExternalCheckout(extCheckout);
				leaseTemplate.setExpirationDate(extCheckout.getExpirationDate());
			}
			leaseTemplate.setPolicy(licensePolicy);
			leaseTemplate.setCachedPolicy(licensePolicy);
			boolean success = false;
			try {
				((ITransactionService) getService(ITransactionService.class)).runInTransaction(false,
					new ITransactionRunnable<Object>() {
						public Object run() throws TeamRepositoryException {
							// The activeLeases increment and the new lease are saved in one
							// transaction, so the count and the stored leases change together. If
							// another writer saved the policy first, this fails with
							// StaleDataException and the caller loops.
							FloatingLicensePolicy newPolicy = (FloatingLicensePolicy) licensePolicy.getWorkingCopy();
							newPolicy.setActiveLeases(licensePolicy.getActiveLeases() + 1 );
							leaseTemplate.setPolicy(newPolicy);
							getRepositoryItemService().saveItemInTxn(newPolicy);
							getRepositoryItemService().saveItemInTxn(leaseTemplate);
							return null;
						}
					});
				success = true;
			} catch (StaleDataException e) {
				// someone else snuck in for the last lease. Return and try again.
				return true;
			} catch (ItemNotFoundException e) {
				// Policy has been removed. Let the caller try again.
				return true;
			} finally {
				// If the transaction failed, the external checkout is handed to
				// handleReturnExternalCheckout. While the POST's thread-local cache is active,
				// that only parks the checkout in the cache. The next pass of the handleCheckout
				// loop then finds it again instead of asking the provider for a second one.
				if (!success && extCheckout != null) {
					// return the token or external license.
					handleReturnExternalCheckout(extCheckout, policyId);
				}
			}
			getLicenseUsageTrackerService().incrementCounter(getConcurrentUseCounter(COUNTER_FACET_ALL_SERVERS, policyId), 1);
			getLicenseUsageTrackerService().incrementCounter(getConcurrentUseCounter(leaseTemplate.getServer(), policyId), 1);
			// For a local lease this is the configured lease time; for example, 1800 s gives
			// 1,800,000 ms. With an external checkout it is the provider's expiration minus the
			// start time.
			long timeout = leaseTemplate.getExpirationDate().getTime() - leaseTemplate.getStartDate().getTime();
			writeCheckoutResponse(response, timeout, leaseTemplate);
			log(leaseTemplate, "checkout"); //$NON-NLS-1$
			return false;

		} finally {
			debug("Exiting tryCreateNewLease"); //$NON-NLS-1$
		}
	}

	private void logExternalCheckoutFailure(Exception ex, String policyId, String providerType) {
		log.error(
				NLS.bind("Error checking out external license \"{0}\" for provider \"{1}\"", policyId, providerType), ex); //$NON-NLS-1$
	}

	public PruneResult pruneExpiredLeases() throws TeamRepositoryException {
		// The cutoff is now plus one lease time, so the query also returns leases about to expire.
		// The loop deletes only those already expired. It stops at the first one that is not, and
		// returns that expiration as the next prune time.
		int deleted = 0;
		Date nextExpiration = new Date(System.currentTimeMillis() + getLeaseTimeInMs());
		BaseFloatingLicenseLeaseQueryModel.FloatingLicenseLeaseQueryModel r = BaseFloatingLicenseLeaseQueryModel.FloatingLicenseLeaseQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(r);
		query.filter(r.expirationDate()._lt(query.newDateTimeArg()));
		query.orderByAsc(r.expirationDate());
		query.setResultLimit(10);
		debug("Enter pruneExpiredLeases"); //$NON-NLS-1$
		// Query until we get an empty result page or reach a lease that has not expired.
		while (true) {
			// The same query runs again on every pass. Deleted leases drop out of it, so each page
			// of 10 starts with the oldest remaining leases.
			IItemQueryResult queryResult = getQueryService().queryItems(query,
					new Object[] { new Timestamp(nextExpiration.getTime()) });
			try {
				if (!queryResult.hasNext()) {
					break;
				}

				for (IItem item : getRepositoryItemService().fetchItems(queryResult.toHandleArray(),
						IRepositoryItemService.COMPLETE)) {
					if (item != null) {
						FloatingLicenseLease lease = (FloatingLicenseLease) item;
						
						// Did we go too far?
						if (!lease.getExpirationDate().before(new Date())) {
							debug("pruneExpiredLeases: returning, next prune at:", lease.getExpirationDate()); //$NON-NLS-1$
							return new PruneResult(deleted, lease.getExpirationDate());
						}

						try {
							deleteLease(lease, "expire"); //$NON-NLS-1$
							++deleted;
						} catch (ItemNotFoundException e) {
							// Don't care, the lease is already deleted.
						} catch (StaleDataException e) {
							// Don't care, the lease is being extended. Just keep going.
						}
					}
				}
			} finally {
				queryResult.close();
			}
		}
		debug("pruneExpiredLeases: returning, nothing to prune"); //$NON-NLS-1$
		// No lease expires before now plus one lease time, so that moment is reported as the next
		// prune time.
		return new PruneResult(deleted, nextExpiration);
	}

	private IScalarCounter getTokenUsageCounter(String providerId, String licenseId) {
		return getLicenseUsageTrackerService().createScalarCounter(COUNTER_TOKEN_USE_GROUP, licenseId, providerId);
	}

	private IScalarCounter getTokenDenialCounter(String providerId, String licenseId) {
		return getLicenseUsageTrackerService().createZeroableScalarCounter(COUNTER_TOKEN_DENIAL_GROUP, licenseId,
				providerId);
	}

	private ExternalLicenseCheckout handleExternalLicenseCheckout(String policyId, String userId,
			String requestingAppName) throws TeamRepositoryException {
		IClientAccessLicenseType type = getLicenseType(policyId);
		return handleExternalLicenseCheckout(type.getExternalFeatureSet(), policyId, userId, requestingAppName);
	}

	/*
	 * Handle the checkout of an external (usually concurrent) license.
	 */
	private ExternalLicenseCheckout handleExternalLicenseCheckout(ExternalFeatureSet featureSet, String policyId,
			String userId, String requestingAppName) throws TeamRepositoryException {
		if (featureSet == null) {
			throw new IllegalArgumentException("The external feature set cannot be null"); //$NON-NLS-1$
		}
		debug("Entering hanldeExternalLicenseCheckout"); //$NON-NLS-1$
		String providerType = featureSet.getProviderType();
		try {
			try {
				debug("hanldeExternalLicenseCheckout: attempting to find cached checkout"); //$NON-NLS-1$
				// A checkout parked in the thread-local cache by a failed attempt of this request
				// is reused before the provider is asked.
				ExternalLicenseCheckout checkout = findAndRemoveCheckoutFromCache(new ExternalCheckoutCacheKey(policyId));
				if (null == checkout) {
					debug("hanldeExternalLicenseCheckout: cached checkout not found, calling external service checkoutLicense"); //$NON-NLS-1$
					IExternalLicenseService extService = getExternalLicenseService();
					IExternalLicenseLease lease = extService.checkoutLicense(featureSet, userId, policyId,
							requestingAppName);
					checkout = RepositoryFactory.eINSTANCE.createExternalLicenseCheckout();
					convertLeaseToCheckout(lease, checkout);
				} else {
					debug("hanldeExternalLicenseCheckout: cached checkout found, returning, expiration=", //$NON-NLS-1$
							checkout.getExpirationDate());
				}
				return checkout;
			} catch (TeamRepositoryException ex) {
				// Log the failure and pass it on so the client receives the error.
				logExternalCheckoutFailure(ex, policyId, providerType);
				throw ex;
			}
		} finally {
			debug("Exiting handleExternalLicenseCheckout"); //$NON-NLS-1$
		}
	}

	private void convertLeaseToCheckout(IExternalLicenseLease lease, ExternalLicenseCheckout checkout) {
		checkout.setData(lease.getUUID());
		checkout.setProvider(lease.getProviderId());
		long expiration = lease.getExpiration();
		if (expiration == -1L) {
			// No expiration known: use a date one week into the future so the
			// response never carries a null date.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, 7);
			expiration = c.getTimeInMillis();
		}
		Timestamp ts = new Timestamp(expiration);
		debug("convertLeaseToCheckout: external lease checkout will expire: ", ts.toString()); //$NON-NLS-1$
		checkout.setExpirationDate(ts);
	}

	/*
	 * Get an existing external lease from the transaction cache. Return null if one does not yet exist.
	 */
	private ExternalLicenseCheckout findAndRemoveCheckoutFromCache(CacheKey key) {
		Map<CacheKey, ExternalLicenseCheckout> cache = checkoutCache.get();
		if (cache != null) {
			ExternalLicenseCheckout checkout = cache.remove(key);
			if (checkout != null) {
				debug(true, "findAndRemoveCheckoutFromCache: found a cached checkout with key:{0}, expiration={1}", //$NON-NLS-1$
						key.toString(), //$NON-NLS-1$
						checkout.getExpirationDate());
				return checkout;
			}
		}
		debug("Did not find cached checkout for key:", key.toString()); //$NON-NLS-1$
		return null;
	}

	/**
	 * Handle the case of a floating license that is managed by a token provider.
	 * This is the external token provider API.
	 * 
	 * @param tokenCost
	 *            how many tokens the license counts for
	 * @param policyId
	 *            the id of the policy to which the request was made (license id)
	 * @param requestingApplicationName
	 *            the name of the application making the request
	 * @param userId
	 *            the id of the user making the request
	 */
	private ExternalLicenseCheckout handleTokenCheckout(int tokenCost, String policyId,
			String requestingApplicationName, String userId) throws TeamRepositoryException {
		debug("Entering handleTokenCheckout"); //$NON-NLS-1$
		try {
			// The cache key includes the token cost, so a parked checkout is reused only for the
			// same number of tokens.
			ExternalLicenseCheckout cachedCheckout = findAndRemoveCheckoutFromCache(new TokenCheckoutCacheKey(policyId,
					tokenCost));
			if (cachedCheckout != null) {
				return cachedCheckout;
			}
			IExternalLicenseService extService = getExternalLicenseService();
			IExternalLicenseLease lease;
			String licenseName = getLicenseName(policyId);
			try {
				debug("handleTokenCheckout: calling externalLicenseService to checkout tokens"); //$NON-NLS-1$
				lease = extService.checkoutTokens(policyId, tokenCost, requestingApplicationName, userId);
				TokenCheckout checkout = RepositoryFactory.eINSTANCE.createTokenCheckout();
				convertLeaseToCheckout(lease, checkout);
				checkout.setCount(tokenCost);
				// Token counters are keyed by license name, not id. handleReturnTokens decrements
				// the same counter by the stored count.
				getLicenseUsageTrackerService().incrementCounter(getTokenUsageCounter(COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE, licenseName),
						tokenCost);
				return checkout;
			} catch (TeamRepositoryException ex) {
				// Always indicate that we denied a checkout request
				getLicenseUsageTrackerService().incrementCounter(getTokenDenialCounter(COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE,
						licenseName), 1);

				throw ex;
			}
		} finally {
			debug("Exiting handleTokenCheckout"); //$NON-NLS-1$
		}
	}

	private void handleReturnExternalCheckout(ExternalLicenseCheckout exCheckout, String licenseId) {
		if (exCheckout instanceof TokenCheckout) {
			handleReturnTokens((TokenCheckout) exCheckout, licenseId);
		} else {
			handleReturnExternalLicense(exCheckout, licenseId);
		}
	}

	/*
	 * Cache an external checkout if it has not expired.
	 */
	private boolean cacheCheckout(CacheKey key, ExternalLicenseCheckout checkout) {
		Map<CacheKey, ExternalLicenseCheckout> cache = checkoutCache.get();
		debug(true, "Entering cacheCheckout: caching external lease checkout, key: \"{0}\", expiration={1}", key, //$NON-NLS-1$ //$NON-NLS-2$
				checkout.getExpirationDate()); //$NON-NLS-1$
		// A checkout is cached only while a POST checkout has the cache enabled, and only if it
		// has not expired. Otherwise the caller returns it to the provider.
		if (cache != null && checkout.getExpirationDate().after(new Date())) {
			cache.put(key, checkout);
			return true;
		}
		debug("cacheCheckout: not cached: ", cache == null ? "no cache" : " expiration before now"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return false;
	}

	/*
	 * return an external license, possibly adding it to the checkout cache if there is a transaction in progress.
	 */
	private void handleReturnExternalLicense(ExternalLicenseCheckout checkout, String licenseId) {
		debug("Entering handleReturnExternalLicense"); //$NON-NLS-1$
		try {
			debug("handleReturnExternalLicense: attempt to cache, if not expired"); //$NON-NLS-1$
			if (cacheCheckout(new ExternalCheckoutCacheKey(licenseId), checkout)) {
				// The license was cached, so we are done.
				return;
			}
			// The license was not cached, so return it to the external service.
			debug("handleReturnExternalLicense: license expired, calling external license service returnLicense"); //$NON-NLS-1$
			IExternalLicenseService extService = getExternalLicenseService();
			try {
				// A failed return is logged but not thrown, since the lease it belonged to is
				// already gone.
				extService.returnLicense(checkout.getProvider(), checkout.getData());
			} catch (TeamRepositoryException ex) {
				// logging the failure, but not rethrowing as the lease was deleted and there is nothing more we
				// can do.
				getLog().error(ex.getMessage(), ex);
			}
		} finally {
			debug("Exiting handleReturnExternalLicense"); //$NON-NLS-1$
		}
	}

	/**
	 * Handle returning tokens from a token-based provider
	 * 
	 * @param tokenCheckout
	 *            the checkout object to return
	 * @param licenseId
	 *            the id of the license policy for which the tokens are returned.
	 */
	private void handleReturnTokens(TokenCheckout tokenCheckout, String licenseId) {
		debug("Entering handleReturnTokens"); //$NON-NLS-1$
		try {
			debug("handleReturnTokens: attempt to cache, if not expired"); //$NON-NLS-1$
			if (cacheCheckout(new TokenCheckoutCacheKey(licenseId, tokenCheckout.getCount()), tokenCheckout)) {
				return;
			}
			debug("handleReturnExternalLicense: license expired, calling external license service returnTokens"); //$NON-NLS-1$
			long tokenCost = tokenCheckout.getCount();
			// The token checkout was not cached. Return the tokens to the server.
			IExternalLicenseService extService = getExternalLicenseService();
			try {
				extService.returnTokens(tokenCheckout.getProvider(), tokenCheckout.getData());
				String licenseName = getLicenseName(licenseId);
				getLicenseUsageTrackerService().decrementCounter(getTokenUsageCounter(COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE, licenseName),
						tokenCost);
			} catch (TeamRepositoryException ex) {
				// logging the failure, but not rethrowing as the lease was deleted and there is nothing more we can
				// do.
				getLog().error(ex.getMessage(), ex);
			}
		} finally {
			debug("Exiting handleReturnTokens"); //$NON-NLS-1$
		}
	}

	/*
	 * Write the JSON representation of a checkout response.
	 */
	private void writeCheckoutResponse(HttpServletResponse response, long timeoutPeriod, FloatingLicenseLease lease)
			throws IOException {
		StringBuilder location = new StringBuilder("in-use"); //$NON-NLS-1$
		location.append('/');
		// append the item id of the lease
		location.append(UriUtil.encode(lease.getItemId().getUuidValue()));
		String uri = location.toString();
		response.setHeader("Content-Location", uri); //$NON-NLS-1$
		JSONObject responseObj = buildCheckoutReponse(timeoutPeriod);
		writeResponse(responseObj, response);
	}

	private JSONObject buildCheckoutReponse(long timeoutPeriod) {
		JSONObject responseObj = new JSONObject();
		responseObj.put("timeoutPeriod", timeoutPeriod); //$NON-NLS-1$
		return responseObj;
	}

	public int getLeaseTimeInMs() {
		// The property is in seconds. Below the 1800 s minimum, the minimum is used unless the
		// server runs a development license; for example, 600 becomes 1800, giving 1,800,000 ms.
		// The warning is logged only once per service instance.
		Long checkoutTime = (Long) getLongConfigProperty(PROPERTY_FLOATING_LICENSE_CHECKOUT_TIME);
		if (checkoutTime < MIN_LICENSE_CHECKOUT_TIME) {
			IInternalLicenseAdminService internalLicenseAdminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
			boolean usingDevelopmentLicense;
			try {
				usingDevelopmentLicense = internalLicenseAdminService.isServerDevelopmentLicense();
			} catch (TeamRepositoryException e) {
				usingDevelopmentLicense = false;
			}
			if (!usingDevelopmentLicense) {
				if (!tooSmallLeaseLogged) {
					tooSmallLeaseLogged = true;
					log.warn(NLS.bind(
							Messages.getServerString("FloatingLicenseService.LeaseTooSmall"), //$NON-NLS-1$
							checkoutTime,
							MIN_LICENSE_CHECKOUT_TIME
							)
					);
				}
				checkoutTime = MIN_LICENSE_CHECKOUT_TIME;
			}
		}
		int timeoutPeriod = checkoutTime.intValue() * 1000; // convert to ms.
		return timeoutPeriod;
	}

	private void writeException(HttpServletRequest request, HttpServletResponse response, int errorCode,
			TeamRepositoryException e) throws IOException {
		ServerHttpUtil.serializeError(request, response, e, errorCode, HttpUtil.MediaType.JSON);
	}

	private void writeInvalidActivationKeyException(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new TeamRepositoryException(
				Messages.getClientString("FloatingLicenseService.InvalidLiceseActivationKey"))); //$NON-NLS-1$
	}

	private void writeResponse(JSONObject responseObj, HttpServletResponse response) throws IOException {
		ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, response);
		responseObj.serialize(response.getWriter());
	}

	private ILicenseKeyService getKeyService() {
		return (ILicenseKeyService) getService(ILicenseKeyService.class);
	}

	private boolean hasMatchingETag(HttpServletRequest request, String eTag) {
		if (eTag == null) {
			return false;
		}
		String header = request.getHeader("If-None-Match"); //$NON-NLS-1$
		if (header == null) {
			return false;
		}
		// Only an exact quoted tag matches. For example, eTag abc matches If-None-Match "abc", but
		// weak tags, tag lists and * do not.
		if (header.trim().equals(new StringBuilder("\"").append(eTag).append("\"").toString())) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fetch the license for the given id and send it on the given response.
	 */
	@SuppressWarnings("unchecked")
	private void getLicense(String policyId, HttpServletRequest request, HttpServletResponse response,
			boolean withFullJar) throws IOException, TeamRepositoryException {
		IClientAccessLicenseType licenseType = getLicenseType(policyId);
		if (licenseType == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Only the type's first key is looked up, and its content id serves as the ETag.
		IContributorLicenseKey firstLicenseKey = (IContributorLicenseKey) licenseType.getKeys().iterator().next();

		BaseLicenseKeyQueryModel.LicenseKeyQueryModel r = BaseLicenseKeyQueryModel.LicenseKeyQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(r);
		query.filter(r.id()._eq(query.newStringArg()));
		query.setResultLimit(1);
		IItemQueryResult queryPage = getQueryService().queryItems(query, new Object[] { firstLicenseKey.getId() });
		InputStream licenseInputStream;
		String eTag;
		try {
			if (queryPage.hasNext()) {
				LicenseKeyHandle handle = (LicenseKeyHandle) queryPage.nextHandle();
				ILicenseKeyService keySvc = getKeyService();
				LicenseKey storedKey = keySvc.fetchLicenseKey(handle);
				IContent keyContent = storedKey.getContent();
				eTag = keyContent.getContentId().getUuidValue();
				// Is the client out of date?
				if (hasMatchingETag(request, eTag)) {
					ServerHttpUtil.setETagHeader(response, eTag);
					response.sendError(HttpServletResponse.SC_NOT_MODIFIED); // 304
					return;
				}
				// The whole key content is buffered in memory, with the buffer sized by its raw
				// length.
				ByteArrayOutputStream output = new ByteArrayOutputStream((int) keyContent.getRawLength());
				IInternalContentService contentService = (IInternalContentService) getService(IInternalContentService.class);
				contentService.retrieveApplicationManagedContent(keyContent, output);
				licenseInputStream = new ByteArrayInputStream(output.toByteArray());
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} finally {
			queryPage.close();
		}
		ServerHttpUtil.setETagHeader(response, eTag);
		if (withFullJar) {
			sendLicenseWithFullJar(response, licenseInputStream);
		} else {
			sendLicenseWithPolicyOnly(request, response, licenseInputStream);
		}
	}

	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private IServerQueryService getQueryService() {
		return (IServerQueryService) getService(IServerQueryService.class);
	}

	private IClientAccessLicenseType getLicenseType(String id) throws TeamRepositoryException {
		IInternalLicenseAdminService adminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
		return adminService.getLocalFloatingLicenseType(id);
	}

	private String getLicenseName(String id) {
		try {
			IClientAccessLicenseType licenseType = getLicenseType(id);
			if (licenseType == null) {
				return id;
			}
			return licenseType.getName();
		} catch (TeamRepositoryException e) {
			return id;
		}
	}

	/**
	 * Sends a JAR in response that contains the license jar entries, leaving out the META-INF
	 * entries other than the manifest.
	 * 
	 * @param response
	 *            the response to return with the jar content
	 * @param licenseInput
	 *            the jar content
	 * @throws IOException
	 */
	private void sendLicenseWithFullJar(HttpServletResponse response, InputStream licenseInput) throws IOException {
		response.setHeader("Content-Type", "application/java-archive"); //$NON-NLS-1$ //$NON-NLS-2$
		OutputStream output = response.getOutputStream();
		try {
			ZipInputStream input = new ZipInputStream(licenseInput);
			try {
				ZipOutputStream zipOutput = new ZipOutputStream(output);
				ZipEntry entry;
				while ((entry = input.getNextEntry()) != null) {
					try {
						// Only the manifest is kept from META-INF; every other entry under
						// META-INF/ is dropped.
						if (entry.getName().equals("META-INF/MANIFEST.MF") || !entry.getName().startsWith("META-INF/")) { //$NON-NLS-1$ //$NON-NLS-2$
							ZipEntry newEntry = new ZipEntry(entry);
							// The data is compressed again on output, so the source's compressed
							// size is cleared for ZipOutputStream to compute.
							newEntry.setCompressedSize(-1);
							zipOutput.putNextEntry(newEntry);
							try {
								byte[] buffer = new byte[500];
								int count;
								// read() returns -1 at the end of the current entry, so only this
								// entry's bytes are copied.
								while ((count = input.read(buffer)) != -1) {
									zipOutput.write(buffer, 0, count);
								}

							} finally {
								zipOutput.closeEntry();
							}
						}
					} finally {
						input.closeEntry();
					}
				}
				zipOutput.finish();
			} finally {
				input.close();
			}
		} finally {
			output.close();
		}
	}

	/*
	 * Sends only the policy and its signature.
	 */
	@SuppressWarnings("unchecked")
	private void sendLicenseWithPolicyOnly(HttpServletRequest request, HttpServletResponse response,
			InputStream licenseInputStream) throws IOException {
		JarInputStream input = new JarInputStream(licenseInputStream);
		JarEntry entry;
		while ((entry = input.getNextJarEntry()) != null) {
			try {
				if (entry.getName().equals("policy.xml")) { //$NON-NLS-1$
					Attributes attributes = entry.getAttributes();
					// The signature comes from the manifest attributes of the policy.xml entry and
					// is sent as a response header. The body is the raw policy.xml.
					String signatureString = attributes.getValue(ILicenseConstants.SIGNATURE_ATTRIBUTE);
					if (signatureString == null) {
						writeInvalidActivationKeyException(request, response);
						return;
					}
					response.setHeader(
							"Content-Type", //$NON-NLS-1$
							ServerHttpUtil.contentTypeHeader(HttpUtil.MediaType.XML.toString(), HttpUtil.CharsetEncoding.UTF8.toString()));
					response.setHeader(ILicenseConstants.SIGNATURE_ATTRIBUTE, signatureString);
					ServletOutputStream outputStream = response.getOutputStream();
					try {
						byte[] buffer = new byte[500];
						int count;
						while ((count = input.read(buffer)) != -1) {
							outputStream.write(buffer, 0, count);
						}
					} finally {
						outputStream.close();
					}
					return;
				}
			} finally {
				input.closeEntry();
			}
		}
		// Reached when the jar has no policy.xml entry.
		writeInvalidActivationKeyException(request, response);
	}

	/**
	 * Returns a list of the floating licenses and their URI within this service
	 * 
	 * @param response
	 *            where the data will be sent
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private void listLicenses(HttpServletResponse response) throws IOException {
		IInternalLicenseAdminService adminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
		try {
			IClientAccessLicenseType[] licenseTypes = adminService.getLocalFloatingLicenseTypes();
			JSONArray floatingArray = new JSONArray(licenseTypes.length);
			for (IClientAccessLicenseType type : licenseTypes) {
				JSONObject typeObj = new JSONObject();
				typeObj.put("url", "licenses/" + type.getId()); //$NON-NLS-1$ //$NON-NLS-2$
				// Same URL as "url", with the parameter that makes perform_GET send the full jar.
				typeObj.put("urlToFullJar", "licenses/" + type.getId() + '?' + PARAM_INCLUDE_FULL_JAR + "=true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				typeObj.put("name", type.getName()); //$NON-NLS-1$
				typeObj.put("id", type.getId()); //$NON-NLS-1$
				typeObj.put("productName", type.getProductName()); //$NON-NLS-1$
				floatingArray.add(typeObj);
			}
			JSONObject obj = new JSONObject();
			obj.put("floatingLicenses", floatingArray); //$NON-NLS-1$
			writeResponse(obj, response);
		} catch (TeamRepositoryException e) {
			log.debug("Problem in FloatingLicenseService.listLicenses(), see following message for stack"); //$NON-NLS-1$
			log.error(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private void debug(String first, Object... more) {
		// A null next means only the varargs are appended.
		debug(false, first, null, more);
	}

	/**
	 * With nls set, first is an NLS.bind pattern using {0}, {1} and so on. Otherwise the arguments
	 * are appended after it, separated by spaces.
	 */
	private void debug(boolean nls, String first, Object next, Object... more) {
		if (log.isDebugEnabled()) {
			if (!nls) {
				StringBuilder sb = new StringBuilder(first);
				if (next != null) {
					sb.append(' ');
					sb.append((next instanceof String) ? next : next.toString());
				}
				for (Object something : more) {
					sb.append(' ');
					sb.append(String.valueOf(something));
				}
				first = sb.toString();
			} else {
				first = NLS.bind(first, next, more);
			}
			log.debug(first);
		}
	}

	/**
	 * Key for the thread-local checkout cache. Each subclass defines its own equality.
	 */
	static abstract class CacheKey {
		protected final String policyId;

		public CacheKey(String policyId) {
			this.policyId = policyId;
		}

		public String getPolicyId() {
			return policyId;
		}
	}

	/**
	 * Result of one extendLease attempt. RETRY_NEEDED follows a concurrent change, and
	 * LEASE_DELETED means the lease no longer exists.
	 */
	enum ExtendLeaseResult {
		RETRY_NEEDED, LEASE_DELETED, SUCCESS
	};

	static class ExternalCheckoutCacheKey extends CacheKey {

		public ExternalCheckoutCacheKey(String policyId) {
			// The prefix is stored in policyId, so getPolicyId returns "external-" plus the id.
			super("external-" + policyId); //$NON-NLS-1$
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ExternalCheckoutCacheKey other = (ExternalCheckoutCacheKey) obj;
			if (policyId == null) {
				if (other.getPolicyId() != null) {
					return false;
				}
			} else if (!policyId.equals(other.getPolicyId())) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((policyId == null) ? 0 : policyId.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return new StringBuilder("ExternalCacheKey=").append(policyId).toString(); //$NON-NLS-1$
		}

	}

	static class TokenCheckoutCacheKey extends CacheKey {
		protected final long count;

		public TokenCheckoutCacheKey(String policyId, long count) {
			super(policyId);
			this.count = count;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			TokenCheckoutCacheKey other = (TokenCheckoutCacheKey) obj;
			if (policyId == null) {
				if (other.getPolicyId() != null) {
					return false;
				}
			} else if (!policyId.equals(other.getPolicyId())) {
				return false;
			}
			if (count != other.count){
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((policyId == null) ? 0 : policyId.hashCode());
			// The count is cast to int for the hash. Equality still compares the full long.
			result = prime * result + (int) count;
			return result;
		}

		@Override
		public String toString() {
			return new StringBuilder("TokenCacheKey=").append(policyId).append(":").append(count).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
