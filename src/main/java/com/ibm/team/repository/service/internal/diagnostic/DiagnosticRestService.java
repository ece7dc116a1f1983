/*
 * Serves the diagnostics endpoints: it lists stored diagnostic results, runs a diagnostic on the
 * current node, waits for and returns the latest stored result, cancels runs, toggles the
 * user-disabled flag and triggers an email report. Most endpoints first assert that the caller is
 * a Jazz admin. Descriptors and diagnostic objects come from the DiagnosticRegistry singleton,
 * which activate starts and deactivate stops, so requests depend on the service being active.
 * Stored results or fresh runs are converted into DiagnosticTestResultDTOs, and the full listing
 * is sorted by severity before it is returned.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.diagnostic.IDiagnosticRestService;
import com.ibm.team.repository.common.internal.distributed.AllowProxyingToClusterNodes;
import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;
import com.ibm.team.repository.common.model.NodeDiagnosticTestResultDTO;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DiagnosticRestService extends AbstractService implements IDiagnosticRestService {

	private final static String NLS_NODE_UNKNOWN = "DiagnosticRestService.NodeUnknown";
	private final static String COULD_NOT_FIND_DESCRIPTION = "Could not find description for id {0}";
	private final static String COULD_NOT_FIND_TEST = "Could not find test for id {0}";

	/**
	 * Orders result DTOs by a rank and then by id. Disabled is 10, error is -20, warning is -10
	 * and anything else is 0, and the sort is ascending. For example, a warning (-10) sorts before
	 * a passing test (0), which sorts before a disabled one (10). Disabled is checked first, so a
	 * disabled test that also has an error still ranks 10 and goes to the bottom.
	 */
	private class DiagnosticTestResultDTOComparator implements Comparator<DiagnosticTestResultDTO> {

	    @Override
		public int compare(DiagnosticTestResultDTO o1, DiagnosticTestResultDTO o2) {
	    	
	        Integer priority1 = 0; 
	        Integer priority2 = 0;
	        
	        //Disabled tests sort to the bottom, errors and then warnings to the top
	        if (o1.isDisabled()) {
	            priority1 = 10;
	        }
	        else if (o1.isError()) {
	            priority1 = -20;
	        } else if (o1.isWarning()) {
	            priority1 = -10;
	        }

	        if (o2.isDisabled()) {
	            priority2 = 10;
	        }
	        else if (o2.isError()) {
	            priority2 = -20;
	        } else if (o2.isWarning()) {
	            priority2 = -10;
	        }

	        // Equal ranks fall back to the id's natural ordering, so results within one severity
	        // group sort alphabetically by id.
	        if (priority1 == priority2) {
	            return compareUsingIds(o1, o2);
	        }

	        return priority1.compareTo(priority2);
	    }
	    private int compareUsingIds(DiagnosticTestResultDTO o1, DiagnosticTestResultDTO o2) {
	        return o1.getId().compareTo(o2.getId());
	    }

	}
	
	/**
	 * Severity ranks used by moreSevere come from each status's index in this list: OK is 0, WARN
	 * is 1 and ERROR is 2. The list is static and is filled in activate, so it is empty until the
	 * service has been activated.
	 */
	private final static ArrayList<String> ms_statusSeverity = new ArrayList<String>();


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void activate() {
		super.activate();
		// The insertion order defines the severity ranking. Since indexOf returns the first match,
		// the ranks come from these three adds.
		ms_statusSeverity.add("OK");
		ms_statusSeverity.add("WARN");
		ms_statusSeverity.add("ERROR");
		// The registry must be started here before any endpoint looks up descriptors or
		// diagnostics.
		DiagnosticRegistry.INSTANCE.start();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void deactivate() {
		DiagnosticRegistry.INSTANCE.stop();
		super.deactivate();
	}	

	@AllowProxyingToClusterNodes
	public DiagnosticTestResultDTO[] getAllDiagnosticResults() throws TeamServiceRegistryException, TeamRepositoryException {
	
		getService(IPermissionService.class).assertJazzAdmins();
		
		// Builds one DTO per descriptor that is visible and whose diagnostic reports isEnabled.
		// Other descriptors are left out of the result.
		DiagnosticDescriptor[] descriptions = DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions();
		List<DiagnosticTestResultDTO> dtosList = new ArrayList<DiagnosticTestResultDTO> (descriptions.length);
				
		for (DiagnosticDescriptor description : descriptions) {
			if (description.isVisible()){
				String id = description.getId();
				IDiagnostic diag = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id);
				if (diag.isEnabled()){
					List<DiagnosticTestResultItem> allResults = getDiagnosticResultService().getAllResultsForTest(id);
					DiagnosticTestResultDTO dto = convertToResultDTO(allResults, description);
					// The user-disabled flag set by postDisableDiagnostic is carried onto the DTO,
					// which makes the comparator sort it to the bottom.
					if (diag.isDisabledByUser())
						dto.setDisabled(true);
		
					// A value of -1 means no run is in progress. A non-null progress from the
					// execution service replaces it.
					int totalProgress = -1;
					Integer testProgress = getDiagnosticExecutionService().getExecutionProgress(id);
					if (testProgress != null)
						totalProgress = testProgress;

					if (totalProgress != -1)
						dto.setCurrentProgress(totalProgress);
					else {
						//the diagnostic is not getting executed now
						int period = dto.getInvocationPeriod(); //Periods is an int in minutes
						// A period of -1 means the test has no schedule, so no next invocation is
						// computed.
						if (period != -1){
							Timestamp ts = dto.getExecutionTime();
							if (ts != null){
								// The 60L promotes the product to long, so large periods cannot
								// overflow int. For example, a period of 90 with the last run at
								// time T gives T + 5,400,000 ms.
								ts = new Timestamp (ts.getTime() + period * 60L * 1000L); //Add the minutes
								dto.setNextInvocation(ts);
							}
						}
					}
		
					dtosList.add(dto);
				}
			}
		}
		
		DiagnosticTestResultDTO[] dtos = dtosList.toArray(new DiagnosticTestResultDTO[dtosList.size()]);
		Arrays.sort(dtos, new DiagnosticTestResultDTOComparator());
		return dtos;


	}

	/**
	 * Runs the diagnostic synchronously on the node handling the request and labels the result
	 * with that node's readable id. It throws if either the descriptor or the diagnostic is
	 * unknown. It returns null when the run produced no result.
	 */
	public DiagnosticTestResultDTO getNewDiagnosticResultOnNode(ParamsID id) throws TeamServiceRegistryException, TeamRepositoryException {
		getService(IPermissionService.class).assertJazzAdmins();

		DiagnosticTestResultDTO dto = null;
		String diagnosticID = id.id;
		DiagnosticDescriptor desc = DiagnosticRegistry.INSTANCE.getDescriptionForId (diagnosticID);
		if (desc == null) {
			String message = NLS.bind(COULD_NOT_FIND_DESCRIPTION, diagnosticID);
			throw new TeamRepositoryException(message);
		}
		IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(diagnosticID);
		if (test == null) {
			String message = NLS.bind(COULD_NOT_FIND_TEST, diagnosticID);
			throw new TeamRepositoryException(message);
		}

		dto = runDiagnosticOnLocalNode(test, desc, getDistributedOperationService().humanReadableNodeId());

		return dto;
	}

	/**
	 * Does the same checks and the same local run as getNewDiagnosticResultOnNode: the descriptor
	 * must exist, then the diagnostic must exist, and the diagnostic is then executed on the
	 * current node.
	 */
	public DiagnosticTestResultDTO getNewDiagnosticResult(ParamsID id) throws TeamServiceRegistryException, TeamRepositoryException {
		getService(IPermissionService.class).assertJazzAdmins();
		
		String diagnosticID = id.id;
		DiagnosticTestResultDTO dto = null;


		//Get the diagnostic descriptor
		DiagnosticDescriptor desc = DiagnosticRegistry.INSTANCE.getDescriptionForId(diagnosticID);
		if (desc == null) {
			String message = NLS.bind(COULD_NOT_FIND_DESCRIPTION, diagnosticID);
			throw new TeamRepositoryException(message);
		}
		
		//Get the test object
		IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(diagnosticID);
		if (test == null) {
			String message = NLS.bind(COULD_NOT_FIND_TEST, diagnosticID);
			throw new TeamRepositoryException(message);
		}
		
		dto = runDiagnosticOnLocalNode(test, desc, getDistributedOperationService().humanReadableNodeId());

		return dto;
	}

	private DiagnosticTestResultDTO runDiagnosticOnLocalNode(IDiagnostic test, DiagnosticDescriptor desc, String nodeID) throws TeamServiceRegistryException,
	        TeamRepositoryException {
	    // A null result, which the execution service may return, is passed straight back as null
	    // rather than converted into an empty DTO.
	    IDiagnosticTestResult result = getDiagnosticExecutionService().execute(test);
	    if (result == null)
	        return null;
	    DiagnosticTestResultDTO dto = convertToResultDTO(result, desc, nodeID);
	    return dto;
	}

	public DiagnosticTestResultDTO getPreviousDiagnosticResult(
			ParamsID id) throws TeamServiceRegistryException,
			TeamRepositoryException {
				
		getService(IPermissionService.class).assertJazzAdmins();

		// Wait for a run of this diagnostic that is still in progress
		getDiagnosticExecutionService().joinWithDiagnosticInProgress(id.id);

		
		DiagnosticDescriptor desc = DiagnosticRegistry.INSTANCE.getDescriptionForId(id.id);
		

		//Get all the "previous" test results
		List<DiagnosticTestResultItem> allResults = getDiagnosticResultService().getAllResultsForTest(id.id);
		DiagnosticTestResultDTO dto = convertToResultDTO(allResults, desc);

		return dto;
	}
	
	/**
	 * Asks the email service to send the admin report on demand. Unlike the other endpoints, it
	 * makes no admin check here.
	 */
	public void getSendEmailReport () throws TeamRepositoryException {
			
		getDiagnosticEmailService().sendUserInitiatedAdminEmail();
	}

	public void postCancelDiagnostic (ParamsID id) throws TeamRepositoryException {
		getService(IPermissionService.class).assertJazzAdmins();
		getDiagnosticExecutionService().cancel(id.id);
	}
	
	public void postDisableDiagnostic (ParamsID id) throws TeamRepositoryException, TeamServiceRegistryException {
		getService(IPermissionService.class).assertJazzAdmins();
		
		//Find diagnostic test
		IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id.id);
		if (test == null) {
			String message = NLS.bind(COULD_NOT_FIND_TEST, id.id);
			throw new TeamRepositoryException(message);
		}
		
		// Only sets the user-disabled flag. getAllDiagnosticResults still lists the test, but
		// marks it disabled.
		test.setDisabledByUser(true);
		
	}

	public void postEnableDiagnostic (ParamsID id) throws TeamRepositoryException, TeamServiceRegistryException {
		getService(IPermissionService.class).assertJazzAdmins();
		//Find diagnostic test
		IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id.id);
		if (test == null) {
			String message = NLS.bind(COULD_NOT_FIND_TEST, id.id);
			throw new TeamRepositoryException(message);
		}
		
		test.setDisabledByUser(false);
	}

	
	/**
	 * Builds a DTO holding exactly one node result. The descriptor supplies the id, title,
	 * description and period. With a null result, the error and warning flags are false and no
	 * node entry is added.
	 */
	private DiagnosticTestResultDTO convertToResultDTO(IDiagnosticTestResult result, DiagnosticDescriptor desc, String nodeID) {
		DiagnosticTestResultDTO dto = RepositoryFactory.eINSTANCE.createDiagnosticTestResultDTO();

		dto.setId(desc.getId());
		dto.setTitle(desc.getTitle());
		dto.setDescription(desc.getDescription());
		dto.setInvocationPeriod(desc.getPeriod());
		
		
		if (result == null) {
			// No result reported!
			dto.setError(false);
			dto.setWarning(false);
		} else {
			if (nodeID == null)
				nodeID = Messages.getClientString(NLS_NODE_UNKNOWN);
			// Starting from "OK" means an unrecognized or null status has index -1 and resolves to
			// "OK". "WARN" or "ERROR" win.
			String status = moreSevere("OK", result.getStatus());
			
			dto.setNodeScopedTest(false);
			NodeDiagnosticTestResultDTO nodeData = RepositoryFactory.eINSTANCE.createNodeDiagnosticTestResultDTO();
			dto.getNodesResults().add(nodeData);
			
			nodeData.setNodeID(nodeID);
			nodeData.setStatus(result.getLongStatusDescription());
			nodeData.setError("ERROR".equals(status));
			nodeData.setWarning("WARN".equals(status));
			nodeData.setExecutionTime(result.getExecutionTime());
			nodeData.setExecutionDuration(result.getExecutionDuration());
			
			dto.setError(nodeData.isError());
			dto.setWarning(nodeData.isWarning());
			Timestamp newTs = result.getExecutionTime();
			Timestamp oldTs = dto.getExecutionTime();
			// Keeps the later of the DTO's existing execution time and this result's time. The
			// duration below is added onto the DTO's current total instead of replacing it.
			if (oldTs == null || newTs.after(oldTs)) {
				dto.setExecutionTime(newTs);
			} 
			dto.setExecutionDuration(dto.getExecutionDuration() + result.getExecutionDuration());
		}
		return dto;
	}

	/**
	 * Converts stored results for one test. An empty list gives a descriptor-only DTO with status
	 * "OK" and both flags false. A single item is converted as if it came from the local node.
	 * More than one item yields the same descriptor-only DTO with no node entries.
	 */
	private DiagnosticTestResultDTO convertToResultDTO(List<DiagnosticTestResultItem> results, DiagnosticDescriptor desc) throws TeamRepositoryException {
		DiagnosticTestResultDTO dto = RepositoryFactory.eINSTANCE.createDiagnosticTestResultDTO();

		dto.setId(desc.getId());
		dto.setTitle(desc.getTitle());
		dto.setDescription(desc.getDescription());
		dto.setStatus("OK");
		dto.setNodeScopedTest(false);
		if (results.isEmpty()) {
			// No result reported
			dto.setError(false);
			dto.setWarning(false);
		} else if (results.size() == 1) {
			//Only one result: convert it directly for the local node
			return convertToResultDTO(results.get(0), desc, getDistributedOperationService().humanReadableNodeId());
		}

		return dto;
	}

	/**
	 * Returns whichever status ranks higher in ms_statusSeverity, keeping prevStatus on ties. For
	 * example, moreSevere("WARN", "OK") compares 0 > 1, which is false, so it returns "WARN".
	 */
	private String moreSevere(String prevStatus, String newStatus) {
		return (ms_statusSeverity.indexOf(newStatus) > ms_statusSeverity.indexOf(prevStatus))? newStatus : prevStatus;
	}


	/**
	 * Each accessor looks up its service on every call rather than caching it.
	 */
	private IDiagnosticEmailService getDiagnosticEmailService() {
		return getService(IDiagnosticEmailService.class);
	}
	private IDistributedOperationService getDistributedOperationService() {
		return getService(IDistributedOperationService.class);
	}
	private IDiagnosticExecutionService getDiagnosticExecutionService(){
		return getService(IDiagnosticExecutionService.class);
	}
	private IDiagnosticResultService getDiagnosticResultService() {
		return getService(IDiagnosticResultService.class);
	}
	
}
