/*
 * Keeps contributors as repository items and answers lookups by user id, identity and URI. On
 * activation, running as administrator, it creates the ADMIN contributor with fixed item and
 * record ids and a GUEST contributor with generated ids, each only if missing. Saving a new
 * contributor also saves a public details item when it has none, and a contributor record whose
 * single identity holds the contributor's item id. Record lookups scan every record page by page
 * and compare those identities. perform_GET serves one contributor as RDF/XML with a FOAF name and
 * nick.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The contributors, stored as items. The first start makes the administrator (ADMIN, with the
 * record {@link ContributorRecord#ADMIN_UUID}) and the guest (GUEST).
 */
public class ContributorService extends TeamRawService implements IInternalContributorService {

	/**
	 * Page size for reading contributor records; fetchAllRecords keeps fetching pages of this size
	 * until none is left.
	 */
	private static final int PAGE_SIZE = 512;

	/** All contributor records: they are few, one a user. */
	private static final AstItemQueryModel RECORDS = new AstItemQueryModel(null, null, RepositoryPackage.eINSTANCE.getContributorRecord()) {
	};

	@Override
	protected void activate() {
		// The superclass activation runs first, before the item and query services are used below.
		super.activate();
		try {
			// Running as administrator lets the lookups and saves below run during startup, when
			// no user is signed in.
			TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					// Each account is checked separately, so a server with ADMIN but no GUEST
					// still gets the guest, and a restart with both creates nothing.
					if (fetchContributorByUserId("ADMIN") == null) { //$NON-NLS-1$
						createContributor("ADMIN", "ADMIN", Contributor.ADMIN_UUID, ContributorRecord.ADMIN_UUID); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (fetchContributorByUserId("GUEST") == null) { //$NON-NLS-1$
						createContributor("GUEST", "GUEST", UUID.generate(), UUID.generate()); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			// Logged, not thrown, so the service still activates when the accounts cannot be made.
			getLog().error("Could not create the administrator and the guest", e); //$NON-NLS-1$
		}
	}

	private void createContributor(String userId, String name, UUID itemId, UUID recordId) throws TeamRepositoryException {
		IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
		((ItemHandle) contributor).setItemId(itemId);
		contributor.setUserId(userId);
		contributor.setName(name);
		save(contributor, recordId);
	}

	public IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException {
		IItemQuery query = IItemQuery.FACTORY.newInstance(ContributorQueryModel.ROOT);
		query.filter(ContributorQueryModel.ROOT.userId()._eq(query.newStringArg()));
		// The user id is compared exactly through the query's string argument, and at most one
		// handle is requested.
		List<IItemHandle> found = getQueryService().queryItems(query, new Object[] { userId }, 1).getItemHandles();
		return found.isEmpty() ? null : (IContributorHandle) found.get(0);
	}

	public IContributorRecordHandle fetchContributorRecordByUserId(String userId) throws TeamRepositoryException {
		IContributorHandle contributor = fetchContributorByUserId(userId);
		if (contributor == null) {
			return null;
		}
		// Cost grows with the number of records: each one is fetched complete and its identities
		// are compared with the contributor's item id until one matches.
		List<IItemHandle> records = fetchAllRecords();
		for (IItemHandle handle : records) {
			IContributorRecord record = (IContributorRecord) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			for (Object identity : record.getIdentities()) {
				if (contributor.getItemId().equals(((IContributorIdentity) identity).getId())) {
					return record;
				}
			}
		}
		return null;
	}

	public IContributorRecordHandle fetchContributorRecordByIdentity(IContributorIdentity identity) throws TeamRepositoryException {
		List<IItemHandle> records = fetchAllRecords();
		for (IItemHandle handle : records) {
			IContributorRecord record = (IContributorRecord) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			for (Object each : record.getIdentities()) {
				// Matches on the identity id alone, and the first record that holds it is
				// returned.
				if (identity.getId().equals(((IContributorIdentity) each).getId())) {
					return record;
				}
			}
		}
		return null;
	}

	public IContributor saveContributor(IContributor contributor) throws TeamRepositoryException {
		return save(contributor, UUID.generate());
	}

	private IContributor save(IContributor contributor, UUID recordId) throws TeamRepositoryException {
		IContributorHandle existing = fetchContributorByUserId(contributor.getUserId());
		// Saving a different item under a user id already taken fails with StaleDataException
		// naming the existing contributor; saving the same item again passes.
		if (existing != null && !existing.sameItemId(contributor)) {
			throw new StaleDataException(NLS.bind("A contributor with the user id {0} exists already", contributor.getUserId()), existing); //$NON-NLS-1$
		}
		// Read before saving, because the saved item has a state id; it decides whether details
		// and a record are made.
		boolean isNew = !contributor.hasStateId();
		if (contributor.getContextId() == null) {
			((Item) contributor).setContextId(IContext.PUBLIC);
		}
		if (isNew && contributor.getDetails() == null) {
			// Details are made only for a new contributor that has none. They are public like the
			// contributor and saved first so the contributor can refer to them.
			Item details = (Item) IContributorDetails.ITEM_TYPE.createItem();
			details.setContextId(IContext.PUBLIC);
			contributor.setDetails((IContributorDetailsHandle) getItemService().saveItem(details).getItemHandle());
		}
		IContributor saved = (IContributor) getItemService().saveItem(contributor);
		// Each new contributor gets exactly one record, stored under recordId, whose identity is
		// the saved contributor's item id. For example, ADMIN at first start gets
		// ContributorRecord.ADMIN_UUID with an identity equal to Contributor.ADMIN_UUID.
		if (isNew) {
			ContributorRecord record = (ContributorRecord) IContributorRecord.ITEM_TYPE.createItem();
			((ItemHandle) record).setItemId(recordId);
			record.setContextId(IContext.PUBLIC);
			ContributorIdentity identity = (ContributorIdentity) RepositoryFactory.eINSTANCE.create(RepositoryPackage.eINSTANCE.getContributorIdentity());
			identity.eSet(RepositoryPackage.eINSTANCE.getContributorIdentity_Id(), saved.getItemId());
			record.getIdentities().add(identity);
			getItemService().saveItem(record);
		}
		return saved;
	}

	public void setContributorDetails(IContributorHandle contributor, IContributorDetails details) throws TeamRepositoryException {
		IContributorDetails saved = (IContributorDetails) getItemService().saveItem(details);
		IContributor current = (IContributor) getItemService().fetchItem(contributor, IRepositoryItemService.COMPLETE);
		// The contributor is saved again only when it points at different details; saving the
		// details it already refers to changes only the details item.
		if (!saved.sameItemId(current.getDetails())) {
			IContributor workingCopy = (IContributor) current.getWorkingCopy();
			workingCopy.setDetails((IContributorDetailsHandle) saved.getItemHandle());
			getItemService().saveItem(workingCopy);
		}
	}

	private IRepositoryItemService getItemService() {
		return getService(IRepositoryItemService.class);
	}

	private IServerQueryService getQueryService() {
		return getService(IServerQueryService.class);
	}

	private List<IItemHandle> fetchAllRecords() throws TeamRepositoryException {
		// The first page comes from the query; later pages are fetched by token and next start
		// position while hasNext is true.
		IItemQueryPage page = getQueryService().queryItems(IItemQuery.FACTORY.newInstance(RECORDS), IServerQueryService.EMPTY_PARAMETERS, PAGE_SIZE);
		List<IItemHandle> records = new ArrayList<IItemHandle>(page.getItemHandles());
		while (page.hasNext()) {
			page = (IItemQueryPage) getQueryService().fetchPage(page.getToken(), page.getNextStartPosition(), PAGE_SIZE);
			records.addAll(page.getItemHandles());
		}
		return records;
	}

	private static final String USERS = "users/"; //$NON-NLS-1$

	public IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException {
		// A URI matches only when it starts with the public repository URL followed by users/, and
		// the rest is decoded as the user id; a null or non-matching URI gives null.
		String prefix = getPublicRepositoryURL() + USERS;
		return uri != null && uri.startsWith(prefix) ? fetchContributorByUserId(UriUtil.decode(uri.substring(prefix.length()))) : null;
	}

	public String getURIForContributor(IContributorHandle contributor) throws TeamRepositoryException {
		IContributor item = (IContributor) getItemService().fetchItem(contributor, null);
		// The user id is encoded so that getContributorForURI can decode it back from this URI.
		return getPublicRepositoryURL() + USERS + UriUtil.encode(item.getUserId());
	}

	/**
	 * /users/&lt;user id&gt;: the contributor as RDF/XML, with its name.
	 */
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// The uri argument is decoded and used as the user id.
			IContributorHandle handle = fetchContributorByUserId(UriUtil.decode(uri));
			if (handle == null) {
				// An unknown user id gets 404, and no body is written.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			IContributor contributor = (IContributor) getItemService().fetchItem(handle, null);
			response.setContentType("application/rdf+xml;charset=UTF-8"); //$NON-NLS-1$
			response.getWriter().print("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:foaf=\"http://xmlns.com/foaf/0.1/\">" //$NON-NLS-1$
					+ "<foaf:Person rdf:about=\"" + xml(getURIForContributor(handle)) + "\"><foaf:name>" + xml(contributor.getName()) //$NON-NLS-1$ //$NON-NLS-2$
					+ "</foaf:name><foaf:nick>" + xml(contributor.getUserId()) + "</foaf:nick></foaf:Person></rdf:RDF>"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (TeamRepositoryException e) {
			// Repository failures reach the servlet layer as IOException, with the original
			// exception as cause.
			throw new IOException(e.getMessage(), e);
		}
	}

	private static String xml(String text) {
		// & is replaced first so the entities added after it are not escaped again; for example,
		// a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
