package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseAssignmentResult;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.UnknownUserRegistryException;
import com.ibm.team.repository.common.UnsynchronizedDataException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.CreateContributorResultDTO;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import com.ibm.team.repository.service.internal.dto.StatusDTO;
import com.ibm.team.repository.service.internal.dto.UserRegistryInfoDTO;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.mail.MessagingException;

import net.galbenia.ajax.internal.util.ValidationUtil;

/**
 * Implementation of the rest service providing admin services used by the
 * administration web UI.
 * 
 */
public class AdminRestService extends AbstractService implements IAdminRestService {
	
	/**
	 * Used when the caller gives no pageSize.
	 */
	private final static int DEFAULT_PAGE_SIZE = 50;
	/**
	 * Caps how many filter-out users become query arguments.
	 */
	private final static int MAX_FILTER_ARGS = 250;

	private final static String ADMIN_USERID = "ADMIN"; //$NON-NLS-1$
	private final static String EMPTY_STRING = ""; //$NON-NLS-1$
	private final static String GUEST_USERID = "GUEST"; //$NON-NLS-1$

	private final static String ITEM_ID = "itemId"; //$NON-NLS-1$
	private final static String STATE_ID = "stateId"; //$NON-NLS-1$

	private final static String ITEMID_NEW = "new"; //$NON-NLS-1$
	private final static String JSON_USER_INFO = "jsonUserInfo"; //$NON-NLS-1$
	private final static String PHOTO_CHECKSUM = "photoChecksum"; //$NON-NLS-1$
	private final static String PHOTO_CONTENT_TYPE = "photoContentType"; //$NON-NLS-1$
	private final static String PHOTO_SIZE = "photoSize"; //$NON-NLS-1$
	private final static String USER_ID = "userId"; //$NON-NLS-1$

	public CreateContributorResultDTO postContributor(ParmsPostContributor contribParms) throws TeamRepositoryException {
		// This writes the default back into the caller's parms, so repoOnly is never null below.
		if (contribParms.repoOnly == null)
			contribParms.repoOnly = false;
		CreateContributorResultDTO result = DtoFactory.eINSTANCE.createCreateContributorResultDTO();
		boolean needContribSave = false;

		// Ensure the itemId and stateId were provided
		if (contribParms.itemId == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("AdminRestService.MissingRequiredParameter"), //$NON-NLS-1$
					ITEM_ID, new Object[] {}));
		}
		// A stateId is required only when updating, because the existing contributor is fetched at
		// that exact state.
		if (!contribParms.itemId.equals(ITEMID_NEW)) {
			if (contribParms.stateId == null) {
				throw new IllegalArgumentException(NLS.bind(Messages.getClientString("AdminRestService.MissingRequiredParameter"), //$NON-NLS-1$
						STATE_ID, new Object[] {}));
			}
		}
		// Either create a new IContributor instance or fetch and modify the existing contributor
		IContributor contrib;
		IContributorHandle contributorHandle;
		
		if (contribParms.itemId.equals(ITEMID_NEW)) {
			// If we are creating a new user, make sure the external user
			// registry is not readOnly unless repoOnly is set to true.
			if (!getExternalUserRegistryService().isExternalRegistryWriteable() && !contribParms.repoOnly) {
				throw new TeamRepositoryException(Messages.getClientString("AdminRestService.NewUserReadOnly")); //$NON-NLS-1$
			}
			contrib = (IContributor) IContributor.ITEM_TYPE.createItem();
			contributorHandle = (IContributorHandle) contrib.getItemHandle();
			// A new contributor is always saved, even when no field below is given.
			needContribSave = true;
		} else {
			contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID
				.valueOf(contribParms.itemId), UUID.valueOf(contribParms.stateId));
			contrib = (IContributor) getRepoItemService().fetchState(contributorHandle, IRepositoryItemService.COMPLETE)
				.getWorkingCopy();
		}

		// Apply the changes to the IContributor

		if (contribParms.name != null) {
			needContribSave = true;
			contrib.setName(contribParms.name);
		}
		if (contribParms.emailAddress != null) {
			needContribSave = true;
			contrib.setEmailAddress(contribParms.emailAddress);
		}
		if (contribParms.userId != null) {
			needContribSave = true;
			contrib.setUserId(contribParms.userId);
		}
		// The user id is validated after it is set but before the save, so an invalid id throws
		// before anything is stored.
		if (contribParms.userId != null && !ValidationUtil.isValidName(contribParms.userId)) {
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("_NoId.AdminRestService.InvalidUserId"), //$NON-NLS-1$
					contribParms.userId, new Object[] {}));
		}
		if (contribParms.archived != null) {
			needContribSave = true;
			contrib.setArchived(contribParms.archived);
		}

		// Save the IContributor if any changes were made
		if (needContribSave) {
			try {
				getContributorService().saveContributor(contrib);
			} catch (UnsynchronizedDataException e) {
				// For a new contributor, a sync or stale conflict is reported as a duplicate user
				// id. For an existing one, the same exception type is rethrown with a localized
				// message.
				if (contribParms.itemId.equals(ITEMID_NEW)) {
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("_NoId.AdminRestService.UserIdAlreadyExists"), //$NON-NLS-1$
							contribParms.userId, new Object[]{}), e);
				} else {
					throw new UnsynchronizedDataException(Messages.getClientString("_NoId.AdminRestService.UnsynchronizedDataSavingUser"), e); //$NON-NLS-1$
				}
			} catch (StaleDataException e) {
				if (contribParms.itemId.equals(ITEMID_NEW)) {
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("_NoId.AdminRestService.UserIdAlreadyExists"), //$NON-NLS-1$
							contribParms.userId, new Object[]{}), e);
				} else {
					throw new StaleDataException(Messages.getClientString("_NoId.AdminRestService.StaleDataSavingUser"), e); //$NON-NLS-1$
				}
			}
		}

		// Now update the contributor photo if the necessary parameters were provided.
		if (contribParms.photoLocation != null) {
			IContributorDetailsHandle detailsHandle = contrib.getDetails();
			IContributorDetails contribDetails = (IContributorDetails) getRepoItemService().fetchItem(detailsHandle,
					IRepositoryItemService.COMPLETE);
			contribDetails = (IContributorDetails) contribDetails.getWorkingCopy();

			// An empty photoLocation removes the photo. A non-empty one needs photoSize,
			// photoContentType and photoChecksum, and the first missing one in that order is
			// reported.
			if (contribParms.photoLocation.equals(EMPTY_STRING)) {
				contribDetails.setPhoto(null);
			} else {
				// We are adding/modifying the contributor photo.
				// Validate the provided parameters and add the photo information
				if (contribParms.photoSize != null && contribParms.photoContentType != null
					&& contribParms.photoChecksum != null) {
					try {
						Location photoLoc = Location.location(new URI(contribParms.photoLocation));
						Content photo = (Content) photoLoc.getContent();
						photo.setContentLength(contribParms.photoSize);
						photo.setContentType(contribParms.photoContentType);
						photo.setChecksum(contribParms.photoChecksum);
						photo.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

						contribDetails.setPhoto(photo);
					} catch (URISyntaxException e) {
						throw new TeamRepositoryException(Messages.getClientString("AdminRestService.PhotoLocationError"), e); //$NON-NLS-1$
					}
				} else if (contribParms.photoSize == null) {
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AdminRestService.MissingRequiredParameter"), //$NON-NLS-1$
							PHOTO_SIZE, new Object[] {}));
				} else if (contribParms.photoContentType == null) {
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AdminRestService.MissingRequiredParameter"), //$NON-NLS-1$
							PHOTO_CONTENT_TYPE, new Object[] {}));
				} else if (contribParms.photoChecksum == null) {
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AdminRestService.MissingRequiredParameter"), //$NON-NLS-1$
							PHOTO_CHECKSUM, new Object[] {}));
				}
			}
			getContributorService().setContributorDetails(contributorHandle, contribDetails);
		}

		// If the repoOnly flag is set to 'true', then we're done, but if not, we need to save to the external user registry
		if (!contribParms.repoOnly) {
			// Create/update the external registry user.
			boolean externalRegistryWritable = getExternalUserRegistryService().isExternalRegistryWriteable();
			boolean externalUserExists = true;

			// Check if external user exists
			try {
				// This looks up the user id after any change applied above. A registry error
				// leaves externalUserExists true, so the update branch runs.
				getExternalUserRegistryService().fetchUser2(contrib.getUserId());
			} catch (UnknownUserException e) {
				externalUserExists = false;
			} catch (UnknownUserRegistryException e) {
			}

			if (externalRegistryWritable && contribParms.jsonRoles != null) {
				try {
					// We need to parse the JSON array that was sent to us
					JSONArray jsonArray = JSONArray.parse(new StringReader(contribParms.jsonRoles));
	
					// A non-null jsonRoles replaces the user's groups with exactly this list.
					String[] selectedRoles = (String[]) jsonArray.toArray(new String[jsonArray.size()]);

					if (!externalUserExists) {
						String password = contribParms.password;
						if (password == null) {
							// If no password has been provided, then just default to using the userId as the password.
							password = contrib.getUserId();
						}
						getExternalUserRegistryService().addExternalUser(contrib.getUserId(), password, contrib.getName(),
							contrib.getEmailAddress(), selectedRoles);
					} else {
						getExternalUserRegistryService().updateExternalUser(contrib.getUserId(), contrib.getName(),
							contrib.getEmailAddress(), selectedRoles);
					}
				} catch (IOException e) {
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AdminRestService.UnreadableParameter"), //$NON-NLS-1$
						"contribParms.jsonRoles", new Object[] {}), e);
				}
			} else {
				// Without jsonRoles, an existing user keeps its current groups, and a new one is
				// added with no groups and its user id as password. Nothing is written when the
				// registry is read-only.
				if (externalRegistryWritable) {
					if (!externalUserExists) {
						// If no password has been provided, then just default to using the userId as the password.
						getExternalUserRegistryService().addExternalUser(contrib.getUserId(), contrib.getUserId(), contrib.getName(),
							contrib.getEmailAddress(), new String[0]);
					} else {
						String[] selectedRoles = getExternalUserRegistryService().fetchGroupsForUser(contrib.getUserId());
						getExternalUserRegistryService().updateExternalUser(contrib.getUserId(), contrib.getName(),
								contrib.getEmailAddress(), selectedRoles);
					}
				}
			}
		}

		ILicenseAdminService licenseAdminService = getLicenseAdminService();
		// Update the user's licenses if the user provided any
		if (contribParms.jsonLicenses != null) {
			try {
				// We need to parse the JSON object that was sent to us
				JSONObject jsonObject = JSONObject.parse(new StringReader(contribParms.jsonLicenses));

				// Parse the licenses
				JSONArray jsonAdd = (JSONArray) jsonObject.get("add"); //$NON-NLS-1$
				JSONArray jsonRemove = (JSONArray) jsonObject.get("remove"); //$NON-NLS-1$
				String[] addLicenses = (String[]) jsonAdd.toArray(new String[jsonAdd.size()]);
				String[] removeLicenses = (String[]) jsonRemove.toArray(new String[jsonRemove.size()]);

				// Removals run before additions, so an id listed in both is unassigned and then
				// assigned again.
				for (String licenseId : removeLicenses) {
					licenseAdminService.unassignLicense(contributorHandle, licenseId);
				}
				for (String licenseId : addLicenses) {
					ILicenseAssignmentResult assignResult = licenseAdminService.assignLicenseWithResult(contributorHandle, licenseId);
					// Failed assignments are returned to the caller rather than thrown, and the
					// remaining ids are still processed.
					if (!assignResult.isOK()) {
						result.getLicenseAssignmentResults().add(assignResult);
					}
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AdminRestService.UnreadableParameter"), //$NON-NLS-1$
					"contribParms.jsonLicenses", new Object[] {}), e);
			}
		} else if(isNewContributor(contribParms)) {
			// Default licenses are assigned only to new contributors whose request named no
			// licenses. Blank or null ids are skipped.
			List<String> defaultLicenseIds = Arrays.asList(getDefaultLicenseProviderService().getDefaultLicenseIds());
			try {
				for(String defaultLicenseId : defaultLicenseIds) {
					if (defaultLicenseId != null && !defaultLicenseId.trim().isEmpty()) {
						ILicenseAssignmentResult assignResult = licenseAdminService.assignLicenseWithResult(contrib, defaultLicenseId);
						if (!assignResult.isOK()) {
							result.getLicenseAssignmentResults().add(assignResult);
						}
					}
				}
			} catch(TeamRepositoryException e) {
				String pattern = Messages.getServerString("AdminRestService.ErrorAssigningLicense"); //$NON-NLS-1$
				String message = NLS.bind(pattern, defaultLicenseIds, new Object[] {contrib.getUserId()});
				getLog().debug(message, e);
			}
		}
		result.setContributorId(contributorHandle.getItemId());
		return result;
	}

	/**
	 * Status 1 maps to ERROR and 2 maps to WARNING. Any other value gives OK.
	 */
	public static StatusDTO convertAssignmentResultToStatusDTO(ILicenseAssignmentResult result) {
		StatusDTO status = DtoFactory.eINSTANCE.createStatusDTO();
		StatusCode code = StatusCode.OK_LITERAL;
		switch(result.getStatus()) {
			case 1:
				code = StatusCode.ERROR_LITERAL;
				break;
			case 2:
				code = StatusCode.WARNING_LITERAL;
				break;
			default:
				break;
		}
		status.setCode(code);

		String message = result.getMessage();
		// A null message leaves the status message unset.
		if (message != null) {
			status.setMessage(message);
		}
		return status;
	}

	/**
	 * @param contribParms
	 * @return true if is a new contributor (using <code>ITEMID_NEW</code>)
	 */
	private boolean isNewContributor(ParmsPostContributor contribParms) {
		return contribParms.itemId.equals(ITEMID_NEW);
	}

	@SuppressWarnings("unchecked")
	public String postMultipleNewContributors(ParmsPostMultipleContributors parms) throws TeamRepositoryException {
		String rtnString = EMPTY_STRING;
		if (parms.jsonUserInfo != null) {
			try {
				List exceptions = new ArrayList();

				// We need to parse the JSON array that was sent to us
				JSONArray jsonUserArray = JSONArray.parse(new StringReader(parms.jsonUserInfo));

				// Each entry is created with repoOnly true, so the external registry is not
				// touched. No licenses are given, so default licenses apply.
				for (Iterator jsonUserIterator = jsonUserArray.iterator(); jsonUserIterator.hasNext();) {
					JSONObject userObject = (JSONObject) jsonUserIterator.next();
					ParmsPostContributor contribParms = new ParmsPostContributor();
					contribParms.itemId = ITEMID_NEW;
					contribParms.repoOnly = true;
					contribParms.name = (String) userObject.get("name"); //$NON-NLS-1$
					contribParms.userId = (String) userObject.get(USER_ID);
					contribParms.emailAddress = (String) userObject.get("emailAddress"); //$NON-NLS-1$

					// Only TeamRepositoryException is collected per user. Any other exception ends
					// the whole batch.
					try {
						postContributor(contribParms);
					} catch (TeamRepositoryException e) {
						JSONObject exceptionObj = new JSONObject();
						exceptionObj.put("exception", e.getMessage());
						exceptionObj.put(USER_ID, contribParms.userId);
						exceptions.add(exceptionObj.toString());
					}
				}

				// Success returns an empty string. Failures return a JSON array of objects with
				// "exception" and "userId", for example [ {...}, {...} ].
				if (exceptions.size() > 0) {
					StringBuffer responseBuffer = new StringBuffer();
					Iterator exceptionIterator = exceptions.iterator();
					responseBuffer.append("[ "); //$NON-NLS-1$
					while (exceptionIterator.hasNext()) {
						responseBuffer.append(exceptionIterator.next());
						if (exceptionIterator.hasNext()) {
							responseBuffer.append(", "); //$NON-NLS-1$
						}
					}
					responseBuffer.append(" ]"); //$NON-NLS-1$

					rtnString = responseBuffer.toString();
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AdminRestService.UnreadableParameter"), //$NON-NLS-1$
					"parms.jsonUserInfo", new Object[] {}), e);
			}
		} else {
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AdminRestService.MissingRequiredParameter"), //$NON-NLS-1$
					JSON_USER_INFO, new Object[] {}));
		}

		return rtnString;
	}

	@SuppressWarnings("unchecked")
	public String postArchiveUser(ParmsPostArchiveUser parms) {
		// A null state id makes the fetch return the current state, so no stateId is needed from
		// the caller.
		IContributorHandle contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE
			.createItemHandle(UUID.valueOf(parms.itemId), null);

		try {
			IContributor contrib = (IContributor) getRepoItemService().fetchItem(contributorHandle,
					IRepositoryItemService.COMPLETE).getWorkingCopy();
			contrib.setArchived(parms.archived);
			getContributorService().saveContributor(contrib);

			@SuppressWarnings("rawtypes")
			JSONObject obj = new JSONObject();
			obj.put(ITEM_ID, contrib.getItemId().getUuidValue());
			return obj.toString();
		} catch (TeamRepositoryException e) {
			JSONObject obj = new JSONObject();
			obj.put(ITEM_ID, parms.itemId);
			obj.put("errMessage", e.getMessage());
			return obj.toString();
		}
	}

	/**
	 * Retrieves a ResultSetDTO where elements list is a list of
	 * resolved IContributor items. The paging parameters specify the range to
	 * include in the result set. The result set also includes a 'count' attribute.
	 * These parameters are specified by the ParmsGetContributors class.
	 * 
	 * @param parms
	 *            The parameters used for the user query
	 * @return the ResultSetDTO
	 * @throws TeamRepositoryException
	 */
	public ResultSetDTO getContributors(ParmsGetContributors parms) throws TeamRepositoryException {
		if (parms.isLicenseSearch) {
			return performLicenseSearch(parms);
		} else {
			return performUserSearch(parms);
		}
	}

	private ResultSetDTO performLicenseSearch(ParmsGetContributors parms) throws TeamRepositoryException {
		IContributorHandle[] contribHandles = getLicenseAdminService().getLicensedContributors(parms.searchTerm);
		ResultSetDTO resultSet = DtoFactory.eINSTANCE.createResultSetDTO();
		if (contribHandles.length > 0) {
			// Mended: without pageNum the end index stayed 0 (one user answered), and pageNum without
			// pageSize unboxed null; both now take the first page and DEFAULT_PAGE_SIZE, as performUserSearch does.
			int pageSize = parms.pageSize == null ? DEFAULT_PAGE_SIZE : parms.pageSize;
			// With pageSize 50 and pageNum 2, the slice is elements 100 to 149. With 120 handles,
			// the end is cut to 119.
			int startIndex = parms.pageNum == null ? 0 : pageSize * parms.pageNum;
			int endIndex = startIndex + pageSize - 1;
			if (contribHandles.length <= endIndex) {
				endIndex = contribHandles.length - 1;
			}
			if (contribHandles.length <= startIndex) {
				startIndex = contribHandles.length - 1;
			}

			for (int i = startIndex; i <= endIndex; ++i) {
				IContributor curContrib = (IContributor) getRepoItemService().fetchItem(contribHandles[i],
						IRepositoryItemService.COMPLETE);
				ContributorDTO contribDTO = contribToDTO(curContrib);
				resultSet.getElements().add(contribDTO);
			}
		}

		// The count is the total number of licensed contributors, independent of the page
		// returned.
		resultSet.setCount(contribHandles.length);
		return resultSet;
	}

	/**
	 * Returns the item ids of contributors holding the license, empty when none do.
	 */
	private TreeSet getLicensedUsersTree(String licenseType) throws TeamRepositoryException {
		TreeSet licensedUsersTree = new TreeSet();
		IContributorHandle[] contribHandles = getLicenseAdminService().getLicensedContributors(licenseType);
		for (int i = 0; i < contribHandles.length; i++) {
			licensedUsersTree.add(contribHandles[i].getItemId());
		}
		return licensedUsersTree;
	}

	@SuppressWarnings("unchecked")
	private ResultSetDTO performUserSearch(ParmsGetContributors parms) throws TeamRepositoryException {
		// Create and execute the data query
		BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(contributorQueryModel);
		query.select(contributorQueryModel.itemId());

		// Setup the base search predicate from the form fields
		IStringInputArg searchTerm = query.newStringArg();

		IPredicate namePredicate = contributorQueryModel.name()._ignoreCaseLike(searchTerm);
		IPredicate mailPredicate = contributorQueryModel.emailAddress()._ignoreCaseLike(searchTerm);
		IStringField userIdField = contributorQueryModel.userId();
		IPredicate idPredicate = userIdField._ignoreCaseLike(searchTerm);

		IPredicate compositePredicate;
		// A null searchField matches the term against name, email address or user id. The accepted
		// values are exactly "name", "userId" and "emailaddress".
		if (parms.searchField == null) {
			compositePredicate = namePredicate._or(mailPredicate._or(idPredicate));
		} else if (parms.searchField.equals("name")) { //$NON-NLS-1$
			compositePredicate = namePredicate;
		} else if (parms.searchField.equals(USER_ID)) {
			compositePredicate = idPredicate;
		} else if (parms.searchField.equals("emailaddress")) { //$NON-NLS-1$
			compositePredicate = mailPredicate;
		} else {
			throw new IllegalArgumentException("The searchField field must be one of 'name', 'userId', or 'emailaddress'");
		}

		// hideArchivedUsers takes precedence, so onlyArchivedUsers has no effect when both are
		// set.
		if (parms.hideArchivedUsers) {
			IPredicate archivedPredicate = contributorQueryModel.archived()._isFalse();
			compositePredicate = compositePredicate._and(archivedPredicate);
		} else if (parms.onlyArchivedUsers) {
			IPredicate archivedPredicate = contributorQueryModel.archived()._isTrue();
			compositePredicate = compositePredicate._and(archivedPredicate);
		}

		// NOTE: List of query arguments. This is treated as the invariant factor in the query.
		// All predicate construction referencing the arguments in this list must be grouped
		// together and preceed all subsequent statements that have the potential for being
		// executed/evaluated or some other state manupulation that invalidates the arguments
		// list (such as query.orderBy*).
		// If the arguments list is changed in a way that is not easy to understand or if it is
		// unknown where the arguments must be added then you must place the new argument's position
		// in the list in such a way that is doesn't invalidate the rest of the arguments.
		List argList = new ArrayList();

		// Optionally filter out the admin and guest users
		if (parms.hideAdminGuest) {
			// This overwrites the caller's parms, so hideAdmin and hideGuest stay true after the
			// call.
			parms.hideAdmin = true;
			parms.hideGuest = true;
		}
		if (parms.hideAdmin) {
			// The value added to argList must be appended in the same step as its argument is
			// created, so that the positions stay aligned with the query arguments.
			IPredicate notEq_Admin = userIdField._notEq(query.newStringArg());
			compositePredicate = compositePredicate._and(notEq_Admin);
			argList.add(ADMIN_USERID);
		}
		if (parms.hideGuest) {
			IPredicate notEq_Guest = userIdField._notEq(query.newStringArg());
			compositePredicate = compositePredicate._and(notEq_Guest);
			argList.add(GUEST_USERID);
		}

		if (parms.hideUnassigned) {
			// The UUID argument is created here, and the matching fixed item id is appended right
			// after it, keeping argList in creation order.
			IPredicate notEq_UUID = contributorQueryModel.itemId()._eq(query.newUUIDArg())._not();
			compositePredicate = compositePredicate._and(notEq_UUID);
			argList.add(UUID.valueOf("_YNh4MOlsEdq4xpiOKg5hvA")); //$NON-NLS-1$
		}

		// Filter out the given users, taking at most MAX_FILTER_ARGS of them
		if (parms.filterOutUsers != null) {
			try {
				List itemIdList = new ArrayList();
				List userIdList = new ArrayList();

				// We need to parse the JSON array that was sent to us
				JSONArray filterArray = JSONArray.parse(new StringReader(parms.filterOutUsers));

				// Parse the users to filter out
				JSONObject[] filterObjects = (JSONObject[]) filterArray.toArray(new JSONObject[filterArray.size()]);
				// At most MAX_FILTER_ARGS entries are read, and later ones are ignored. An entry
				// with both keys filters on itemId only, and an entry with neither key is skipped.
				for (int i = 0; i < filterObjects.length && i < MAX_FILTER_ARGS; ++i) {
					JSONObject filterObj = filterObjects[i];
					// We will filter on the itemId if it exists, otherwise we'll filter on userId
					if (filterObj.containsKey(ITEM_ID)) {
						itemIdList.add(UUID.valueOf((String)filterObj.get(ITEM_ID)));
					} else if (filterObj.containsKey(USER_ID)) {
						userIdList.add(filterObj.get(USER_ID));
					}
				}

				if (itemIdList.size() > 0) {
					List iUuidArgs = new ArrayList();
					for (int i = 0; i < itemIdList.size(); ++i) {
						// One UUID argument is created per collected item id, and the ids are
						// appended to argList in the same order, so the Nth argument receives the
						// Nth id.
						iUuidArgs.add(query.newUUIDArg());
					}
					IPredicate itemIdFilter = contributorQueryModel.itemId()._in((IUUID[])iUuidArgs.toArray(new IUUID[iUuidArgs.size()]))._not();
					compositePredicate = compositePredicate._and(itemIdFilter);
					argList.addAll(itemIdList);
				}

				if (userIdList.size() > 0) {
					List iStringInputArgs = new ArrayList();
					for (int i = 0; i < userIdList.size(); ++i) {
						iStringInputArgs.add(query.newStringArg());
					}
					IPredicate userIdFilter = userIdField._in((IStringInputArg[])iStringInputArgs.toArray(new IStringInputArg[iStringInputArgs.size()]))._not();
					compositePredicate = compositePredicate._and(userIdFilter);
					argList.addAll(userIdList);
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}

		ResultSetDTO resultSet = DtoFactory.eINSTANCE.createResultSetDTO();
		IServerQueryService queryService = getServerQueryService();

		IStringField sortField = contributorQueryModel.name();
		String sortArg = parms.sortBy;
		// Without sortBy no ordering is applied, and the default sortField is not used. sortBy is
		// matched ignoring case, while searchField above must match exactly.
		if (sortArg != null) {
			if (parms.sortBy.equalsIgnoreCase("name")) { //$NON-NLS-1$
				sortField = contributorQueryModel.name();
			} else if (parms.sortBy.equalsIgnoreCase(USER_ID)) {
				sortField = userIdField;
			} else if (parms.sortBy.equalsIgnoreCase("emailaddress")) { //$NON-NLS-1$
				sortField = contributorQueryModel.emailAddress();
			} else {
				throw new IllegalArgumentException(
						"The sortBy field must be one of 'name, 'userId', or 'emailaddress', but instead was " + parms.sortBy);
			}

			// Only "desc", in any case, sorts descending. Any other value, including null, sorts
			// ascending.
			if ("desc".equalsIgnoreCase(parms.sortOrder)) { //$NON-NLS-1$
				query.orderByDsc(sortField);
			} else {
				query.orderByAsc(sortField);
			}
		}

		query.filter(compositePredicate);

		// Add the search term used for matching to the front of the args list
		argList.add(0, parms.searchTerm);
		IDataQueryResult contributorQueryResult = queryService.queryData(query, argList.toArray());
		IDataRow[] contributorData = contributorQueryResult.toDataRowArray();
		// The count is taken before the license filter, so it reports every row the query matched,
		// not the number left after licensed users are excluded.
		resultSet.setCount(contributorData.length);

		int pageSize = parms.pageSize == null ? DEFAULT_PAGE_SIZE : parms.pageSize;
		int startIndex = parms.pageNum == null ? 0 : parms.pageNum * pageSize;

		if (parms.licenseFilter != null) {
			TreeSet excludedUsersTree = getLicensedUsersTree(parms.licenseFilter);
			// apply the filter only if there are users holding the license
			if (excludedUsersTree != null && excludedUsersTree.size() > 0) {
				// The filter stops after startIndex + pageSize kept rows, since later rows are
				// never shown. With pageNum 1 and pageSize 50, it keeps at most 100 rows, and the
				// loop below reads rows 50 to 99.
				contributorData = filterOutExcludedUsers(startIndex + pageSize, contributorData, excludedUsersTree);
			}
		}

		// When startIndex is at or past the filtered row count, endIndex is not above it and the
		// page comes back empty.
		int endIndex = Math.min(startIndex + pageSize, contributorData.length);
		for (int dataIndex = startIndex; dataIndex < endIndex; dataIndex++) {
			IDataRow row = contributorData[dataIndex];
			UUID contributorItemId = row.getUUID(0);
			IContributorHandle contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
					contributorItemId, null);
			IContributor currentContributor = (IContributor) getRepoItemService().fetchItem(contributorHandle,
					IRepositoryItemService.COMPLETE);
			ContributorDTO contribDTO = contribToDTO(currentContributor);
			resultSet.getElements().add(contribDTO);
		}
		return resultSet;
	}

	/**
	 * Returns the rows whose contributors are not in the excluded set, stopping
	 * once enough rows for the currently selected page have been collected.
	 * 
	 * @param toProcess
	 * @param contributorData
	 * @param excludedUsersTree
	 * @return IDataRow[]
	 */

	private IDataRow[] filterOutExcludedUsers(long toProcess, IDataRow[] contributorData, TreeSet excludedUsersTree) {
		// Rows keep their query order. The excluded set passed in is emptied as matches are found,
		// so the caller must not reuse it.
		List<IDataRow> contributorList = new ArrayList<IDataRow>();
		for (IDataRow row : contributorData) {

			UUID contributorItemId = row.getUUID(0);
			// remove returns true only when the id was in the set, so an excluded row is dropped
			// and its id leaves the set. Once the set is empty, every remaining row is kept
			// without a lookup.
			if (excludedUsersTree.size() == 0 || !excludedUsersTree.remove(contributorItemId)) {
				contributorList.add(row);
				if (contributorList.size() >= toProcess) {
					break;
				}
			}
		}

		// Convert the list to an array
		contributorData = new IDataRow[contributorList.size()];
		contributorData = contributorList.toArray(contributorData);
		return contributorData;
	}

	public IExternalGroup[] getAllRoles() throws TeamRepositoryException {
		return getExternalUserRegistryService().listApplicationGroups2();
	}

	public ContributorDTO getContributorByUUID(ParmsUUID contributorId) throws TeamRepositoryException {
		IContributorHandle contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
				UUID.valueOf(contributorId.uuid), null);
		IContributor contrib = (IContributor) getRepoItemService().fetchItem(contributorHandle,
				IRepositoryItemService.COMPLETE);
		ContributorDTO contributorDTO = contribToDTO(contrib);

		// Now add information about the photo
		IContributorDetailsHandle contribDetailsHandle = contrib.getDetails();
		// The etag is the details state id, so the path changes whenever the details item is saved
		// again.
		String photoPath = "?contributorItemId=" + contrib.getItemId().getUuidValue(); //$NON-NLS-1$
		// Without a details handle, photoExists is left unset and the path carries no etag.
		if (contribDetailsHandle != null) {
			IContributorDetails contribDetails = (IContributorDetails) getRepoItemService().fetchItem(contribDetailsHandle,
					IRepositoryItemService.COMPLETE);
			contributorDTO.setPhotoExists((contribDetails.getPhoto() != null));
			UUID detailsStateId = contribDetails.getStateId();
			if (detailsStateId != null) {
				photoPath += "&etag=" + detailsStateId.getUuidValue(); //$NON-NLS-1$
			}
		}
		contributorDTO.setPhotoPath(photoPath);

		addContributorRoles(contributorDTO, contrib);
		return contributorDTO;
	}

	/**
	 * @param contributorDTO
	 * @param contrib
	 * @throws TeamRepositoryException
	 */
	private void addContributorRoles(ContributorDTO contributorDTO, IContributor contrib) throws TeamRepositoryException {

		// Check if this is the current contributor
		if (isCurrentContributor(contrib)) {
			// If we're fetching information on the current user, take the roles from the service context
			// by checking each known group.
			TeamServiceContext serviceContext = TeamServiceContext.getCurrent();
			for (String group : IPermissionService.ALL_GROUPS) {
				if (serviceContext.isUserInRole(group)) {
					contributorDTO.getRoles().add(group);
				}
			}
		} else {
			// Otherwise ask the external user registry, if it can be queried
			IExternalUserRegistryService userRegistryService = getExternalUserRegistryService();
			// When the registry cannot be queried, no roles are added for other users.
			if (userRegistryService.isExternalRegistryQueryable()) {
				try {
					String[] groups = userRegistryService.fetchGroupsForUser(contrib.getUserId());
					for (int i = 0; i < groups.length; ++i) {
						contributorDTO.getRoles().add(groups[i]);
					}
				} catch (TeamRepositoryException e) {

					// A lookup failure is reported as one role entry prefixed "REG_GROUP_ERROR:"
					// rather than failing the whole request.
					contributorDTO.getRoles().add("REG_GROUP_ERROR:"+e.getLocalizedMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Checks if the contribHandle represents the current, authenticated
	 * contributor
	 * 
	 * @param contribHandle
	 *            the contributor reference to check for equality
	 * @return true iff the contribHandle is for the current contributor.
	 */
	private boolean isCurrentContributor(IContributorHandle contribHandle) {
		List<IContributorIdentity> authenticatedContributorIds = getAuthenticatedContributorIdentities();
		// A null identity list counts as no match.
		if (authenticatedContributorIds != null) {
			UUID toBeSavedId = contribHandle.getItemId();
			for (IContributorIdentity id : authenticatedContributorIds) {
				if (id.getId().equals(toBeSavedId)) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private ContributorDTO contribToDTO(IContributor contrib) {
		ContributorDTO contribDTO = DtoFactory.eINSTANCE.createContributorDTO();
		contribDTO.setName(contrib.getName());
		contribDTO.setEmailAddress(contrib.getEmailAddress());
		contribDTO.setUserId(contrib.getUserId());
		contribDTO.setItemId(contrib.getItemId().getUuidValue());
		contribDTO.setStateId(contrib.getStateId().getUuidValue());
		contribDTO.setArchived(contrib.isArchived());
		
		return contribDTO;
	}

	public UserRegistryInfoDTO getUserRegistryInfo() throws TeamRepositoryException {
		UserRegistryInfoDTO info = DtoFactory.eINSTANCE.createUserRegistryInfoDTO();
		IExternalUserRegistryService userRegistryService = getExternalUserRegistryService();
		info.setWritable(userRegistryService.isExternalRegistryWriteable());
		info.setQueryable(userRegistryService.isExternalRegistryQueryable());
		String[] readOnlyAttributes = userRegistryService.listAllReadOnlyAttributes();
		for (int i = 0; i < readOnlyAttributes.length; ++i) {
			info.getReadOnlyAttributes().add(readOnlyAttributes[i]);
		}
		return info;
	}

	public void postUserPassword(ParmsPostUserPassword userPasswordParms) throws TeamRepositoryException {
		getExternalUserRegistryService().changePassword(userPasswordParms.userId, userPasswordParms.oldPassword,
				userPasswordParms.newPassword);
	}

	private IContributorService getContributorService() {
		return (IContributorService) getService(IContributorService.class);
	}

	private IExternalUserRegistryService getExternalUserRegistryService() {
		return (IExternalUserRegistryService) getService(IExternalUserRegistryService.class);
	}

	private ILicenseAdminService getLicenseAdminService() {
		return (ILicenseAdminService) getService(ILicenseAdminService.class);
	}

	private IDefaultLicenseProviderService getDefaultLicenseProviderService() {
		return (IDefaultLicenseProviderService) getService(IDefaultLicenseProviderService.class);
	}

	private IRepositoryItemService getRepoItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private IServerQueryService getServerQueryService() {
		return (IServerQueryService) getService(IServerQueryService.class);
	}

	private IServletConfigurationService getServletConfigurationService() {
		return (IServletConfigurationService) getService(IServletConfigurationService.class);
	}

	/**
	 * When the registry is read-only, this returns without doing anything and without an error.
	 */
	public void postRemoveAdminRoles() throws TeamRepositoryException {
		boolean externalRegistryWritable = getExternalUserRegistryService().isExternalRegistryWriteable();
		if (externalRegistryWritable) {
			IExternalUserRegistryService userRegistry = getExternalUserRegistryService();
			userRegistry.disableAdminUser();
		}
	}

	public String getAllowAdminAccess() throws TeamRepositoryException {
		return Boolean.toString(getServletConfigurationService().isAdminAccessAllowed());
	}

	public void postResetPassword(ParmsResetPassword parms) throws TeamRepositoryException {
		getExternalUserRegistryService().resetPassword(parms.userId, parms.emailAddresses);
	}

	public void postSendTestEmail(ParmsEmailAddress parms) throws TeamRepositoryException {
		String subjectPattern = Messages.getServerString("AdminRestService.TestEmailSubject"); //$NON-NLS-1$
		String repoUrl = getPublicRepositoryURL();
		// A null or blank URL is replaced by a localized placeholder before trimming.
		if (repoUrl == null || repoUrl.trim().length() == 0) {
			repoUrl = Messages.getServerString("AdminRestService.UnknownPublicRepositoryURL"); //$NON-NLS-1$
		}
		repoUrl = repoUrl.trim();
		// The subject is bound with the sender's user id and the repository URL.
		String subject = NLS.bind(subjectPattern, getAuthenticatedContributorId(), new Object[] {repoUrl});
		MailSender sender = getMailerService().getDefaultSender();
		String message = Messages.getServerString("AdminRestService.TestEmailMessage"); //$NON-NLS-1$
		try {
			getMailerService().sendMail(sender, parms.emailAddress, subject, message, null);
		} catch (MessagingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private IMailerService getMailerService() {
		return (IMailerService) getService(IMailerService.class);
	}

	private String getAuthenticatedContributorId() throws TeamRepositoryException {
		IContributor contrib = (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(
				getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
		return contrib.getUserId();
	}
}
