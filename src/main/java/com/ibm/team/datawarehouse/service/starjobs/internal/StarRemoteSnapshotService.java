/*
 * Builds one star-schema warehouse snapshot. It checks the schema version and clears the fact
 * tables, then runs three ordered batches of IStarETLBuild jobs: dimensions, facts and, when
 * enabled, history. Every job gets the connection and schema names from the caller's IContext,
 * along with the logger, the database vendor and the internal warehouse service. A dimension
 * failure ends the run at once, while fact and history failures are only counted and the run goes
 * on. Two boolean fields, set from configuration properties during each run, decide whether the
 * requirement-collection fact jobs and the history batch are added.
 */
package com.ibm.team.datawarehouse.service.starjobs.internal;

import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.etl.AbstractRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.etl.util.DataWarehouseFunctions;
import com.ibm.team.datawarehouse.service.etl.util.EtlLoggingUtil;
import com.ibm.team.datawarehouse.service.starjobs.IStarETLBuild;
import com.ibm.team.datawarehouse.service.starjobs.IStarRemoteSnapshotService;
import com.ibm.team.datawarehouse.service.starjobs.internal.cleanupfacts.CleanupFactsSQL;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.AssetRegistryDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.BaselineDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.BuildClassificationDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.BuildDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.BuildTypeDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.CollectionTypeDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ComponentDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ConfigurationDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.DifficultyDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ExecutionResultClassficationDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ExecutionResultDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ExecutionWorkItemClassificationDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ExecutionWorkItemDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ImpactRankDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.IterationDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.JobDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.JobResultStateDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.JobResultVerdictDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.LabResourceDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.OSTypeDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.PlatformDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.PriorityDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ProbabilityCostRankDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ProbabilityRankDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ProductDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ProgramDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ProgramProjectDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ProjectDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ReleaseDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequestCategoryDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequestClassificationDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequestDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequestPriorityDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequestSeverityDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequestStateDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequestStatusDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequestTypeDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequirementClassificationDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequirementCollectionDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequirementDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequirementLinkTypeDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequirementPriorityDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequirementStateDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequirementStatusDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RequirementTypeDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ResourceDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ResourceGroupDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.RiskStateDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.ScoreRankDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.SeverityDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.StabilityDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TeamDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TestCaseClassificationDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TestCaseDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TestCaseStateDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TestPlanDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TestPlanStateDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TestSuiteClassificationDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TestSuiteDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TestSuiteStateDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TimeCodeDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.TimeSheetStateDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.dimensionbuild.VerdictDimension;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.BuildRequExecDateMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.BuildRequestMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.BuildRequirementMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ExecWorkitemIterMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ExecWorkitemRequMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ExecutionResultDateMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ExecutionResultIterMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ExecutionResultMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ExecutionResultPointsIterMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ExecutionResultPointsMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ExecutionWorkitemMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.JobExecDateMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.LabResourceUtilizationFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.MoProjResDemSuppMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ProjTestCaseMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.ProjTestCaseTplanMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequCreatiTplanDateMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequestClosureDateMetrics;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequestCreationDateMetrics;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequestFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequestTestPlanMetricsNew;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementCollectionMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementCoverageByLinkTypeCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementCoverageByLinkTypeNotCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementCoverageUpDownCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementDownstreamCoverageByCollectionCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementDownstreamCoverageByCollectionCoveredNoLow;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementDownstreamCoverageByCollectionNoLinks;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementDownstreamCoverageByCollectionNoOuterLinks;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementReferencesByCollectionFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementTCCoverageByCollectionCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementTCCoverageByCollectionCoveredByTCS;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementTCCoverageByCollectionNotCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementTCERWICoverageByCollection;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementTCERWICoverageByCollectionCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementTestcaseMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementTestplanMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementUpstreamCoverageByCollectionCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementUpstreamCoverageByCollectionCoveredNoUp;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementUpstreamCoverageByCollectionNoLinks;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementUpstreamCoverageByCollectionNoOuterLinks;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementWICoverageByCollectionCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementWICoverageByCollectionCoveredByStatus;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementWICoverageByCollectionCoveredByType;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementWICoverageByCollectionCoveredByTypeAndStatus;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RequirementWICoverageByCollectionNotCovered;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.RisksFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.TestCaseIterMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.TestCaseMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.TestCaseProjectRequirementMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.TimesheetFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.TimesheetTimecodeFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.factbuild.WkProjResDemSuppMetricsFactETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.BuildExecDateMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.BuildRequExecDateMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ExecResPointIterMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ExecResPointMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ExecResultDateMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ExecResultIterMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ExecWorkitemIterMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ExecWorkitemRequMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ExecutionResultMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ExecutionWorkitemMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.JobExecutionDateMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.LabResourceUtillizationMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ProjTestCaseMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.ProjTestCaseTplanMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.RequestCloseTestPlanDateHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.RequestMetricsTotalHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.RequestTestPlanMetricsTotalHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.RequirementMetricsChangesHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.RequirementMetricsTotalHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.RequirementTCaseMetricsChgHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.RequirementTCaseMetricsTotalHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.RequirementTPlanMetricsChgHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.RequirementTPlanMetricsTotalHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.TestCaseIterMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.TestCaseMetricsHistETL;
import com.ibm.team.datawarehouse.service.starjobs.internal.historybuild.TestCaseProjectRequiMetricsHistETL;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Snapshot service whose work only happens on a server that reports itself as a Jazz Team Server
 * or as standalone. Both updateSnapshot and getResourceGroupIds apply that same test through the
 * server description service.
 */
public class StarRemoteSnapshotService extends AbstractRemoteSnapshotService implements IStarRemoteSnapshotService{

	/**
	 * Configuration key read through getBooleanConfigProperty. A true value switches the
	 * requirement-collection fact jobs off, because loadNewRMMetrics stores its negation.
	 */
	private static String IGNORE_NEW_RM_METRICS = "STAR_REMOTE_SNAPSHOT.remoteSnapshot.ignoreRMMetrics";

	/**
	 * Decides whether the 23 requirement-collection and coverage fact jobs join the fact list. It
	 * starts false and changes only when the property lookup returns non-null. A value set in one
	 * run therefore carries into the next run if a later lookup returns null or throws.
	 */
	private boolean loadNewRMMetrics = false;

	// ignore lookup tables for Historical data 
	private static String IGNORE_HISTORICAL_LOOKUPS = "STAR_REMOTE_SNAPSHOT.remoteSnapshot.ignoreHistoricalLookups";

	/**
	 * Stores the negation of the IGNORE_HISTORICAL_LOOKUPS property and gates the whole history
	 * batch. It follows the same default and carry-over rules as loadNewRMMetrics, so with no
	 * property ever set the history jobs never run.
	 */
	private boolean loadHistoricalLookups = false;

	
	/**
	 * Returns false without touching the warehouse when the server is neither a Jazz Team Server
	 * nor standalone. Otherwise it returns true only if cleanup, every dimension, every fact job
	 * and, when enabled, every history job succeeded. Any exception inside the try is logged and
	 * rethrown wrapped in TeamRepositoryException, and the failure is still recorded in the
	 * finally block.
	 */
	@Override
	public boolean updateSnapshot(IContext context)
			throws TeamRepositoryException {

		// Only run if we're on the server
		IServerDescriptionService descriptionService = getDescriptionService();
		// Both checks must be false to skip the run. This is the same condition under which
		// getResourceGroupIds returns an empty list, so the id list and the work done stay
		// consistent.
		if ((!descriptionService.isThisJazzTeamServer()) && (!descriptionService.isThisStandalone())) {
			// This return comes before the try, so no modified-since record, failure notification
			// or finish log is written for a skipped server.
			return false;
		}
		
		// successful holds the result of the latest step only. starJobStatus accumulates the AND
		// of every step, so a single false anywhere makes the final result false, even if every
		// later step passes.
		boolean successful=true;
		boolean starJobStatus=successful;
		
		// Read once per run and passed unchanged to the cleanup job and to every dimension, fact
		// and history job.
		String dbVendor = getDataWarehouseService().getDbVendor();
		
		Log logger = LogFactory.getLog(this.getClass());
		// Captured before any work, so both writes of setModifiedSince, in the cleanup-failure
		// branch and in finally, record when the run began rather than when it ended.
		Timestamp startTime = new Timestamp((new Date()).getTime());
		try {
			// Called inside the try, so if it throws, the catch below sets starJobStatus false,
			// and finally records the failure and sends the notification.
			context.checkSchemaVersion();
			
			successful = true;
			// pass and total are shared by all three batches. They are reset before the fact and
			// history loops so each summary counts only its own batch.
			int total = 0;
			int pass = 0;
			
			EtlLoggingUtil.logEtlJobStarted(logger, getDisplayName());	
			
			// Cleanup runs before any dimension or fact job and uses the same argument list as
			// they do. Its result decides whether anything else runs.
			CleanupFactsSQL fact = new CleanupFactsSQL();
			successful = fact.execute(context.getDataWarehouseConnection(), context.getODSSchemaName(), context.getCALMSchemaName(), context.getDWSchemaName(), logger, dbVendor, (IInternalDataWarehouseService) getService(IInternalDataWarehouseService.class));
			starJobStatus=successful&&starJobStatus;
			
			//Cleanup Fact tables fails hence not proceeding to other fact builds
			if(!successful){
				// Without a successful cleanup, none of the dimension, fact or history jobs run in
				// this call.
				logger.error("Java ETL (STAR): Cleaning up Fact tables failed, and hence not executing fact jobs further"); 
				// On this path the modified-since record and the failure notification are written
				// here before returning false. The finally block then also runs, with
				// starJobStatus already false.
				DataWarehouseFunctions.setModifiedSince(context.getDataWarehouseConnection(), context.getConfigSchemaName(), successful, startTime, "_0000000000000000000000"); 
				getInternalDataWarehouseService().sendSnapshotFailureNotification("_0000000000000000000000"); 
				return false;
			}else{
				logger.info("Java ETL (STAR): Cleanup Fact tables passed, continue executing fact jobs"); 
				
				// Control if the requirements management metrics will be loaded
				try {
					// Any exception from the lookup is caught and only logged as a warning,
					// leaving loadNewRMMetrics at its current value. The finally clause then logs
					// the value that will actually be used.
					Boolean prop = getBooleanConfigProperty(IGNORE_NEW_RM_METRICS);
					// Negated because the property is an ignore switch. Example: property true
					// gives loadNewRMMetrics false, and the fact list stays at 31 jobs instead of
					// 54.
					if (prop != null) loadNewRMMetrics = !prop;
				} catch (Exception e) {
					logger.warn("RM metrics control property not specified. Using the default value...");
				}
				finally {
					logger.info("Will load requirements management metrics: " + loadNewRMMetrics);
				}
				
				// Control if historical lookup tables will be loaded
				try {
					// Same pattern as the RM property. A null result leaves loadHistoricalLookups
					// unchanged, and an exception is logged as a warning while the current value
					// is kept.
					Boolean prop = getBooleanConfigProperty(IGNORE_HISTORICAL_LOOKUPS);
					if (prop != null)
						loadHistoricalLookups = !prop;
				} catch (Exception e) {
					logger.warn("Historical lookup control property not specified. Using the default value...");
				}
				finally{
					// Logged in finally, so the effective value appears even when the lookup
					// threw.
					logger.info("Will load historical lookups: " + loadHistoricalLookups);
				}

			}

			
			
			// Holds 63 dimension jobs, and all of them run before the first fact job. The order of
			// the add calls is the execution order.
			ArrayList<IStarETLBuild>dimensionsList = new ArrayList<IStarETLBuild>();
			
			dimensionsList.add(new RequestClassificationDimension());
			dimensionsList.add(new ProgramDimension());
			dimensionsList.add(new ProgramProjectDimension());
			dimensionsList.add(new ProductDimension());
			dimensionsList.add(new ReleaseDimension());
			dimensionsList.add(new RequestDimension());
			dimensionsList.add(new RequestStatusDimension());
			dimensionsList.add(new RequestSeverityDimension());
			dimensionsList.add(new RequestTypeDimension());
			dimensionsList.add(new TeamDimension());
			dimensionsList.add(new RequestCategoryDimension());
			dimensionsList.add(new RequestPriorityDimension());
			dimensionsList.add(new RequestStateDimension());
			dimensionsList.add(new BuildDimension());
			dimensionsList.add(new BuildClassificationDimension());
			dimensionsList.add(new BuildTypeDimension());
			dimensionsList.add(new ExecutionResultClassficationDimension());
			dimensionsList.add(new ExecutionResultDimension());
			dimensionsList.add(new ExecutionWorkItemDimension());
			dimensionsList.add(new ExecutionWorkItemClassificationDimension());
			dimensionsList.add(new IterationDimension());
			dimensionsList.add(new JobDimension());			
			dimensionsList.add(new JobResultStateDimension());
			dimensionsList.add(new JobResultVerdictDimension());
			dimensionsList.add(new LabResourceDimension());
			dimensionsList.add(new RequirementDimension());
			dimensionsList.add(new RequirementClassificationDimension());
			dimensionsList.add(new RequirementPriorityDimension());
			dimensionsList.add(new RequirementStateDimension());
			dimensionsList.add(new RequirementStatusDimension());
			dimensionsList.add(new ResourceGroupDimension());
			dimensionsList.add(new TestCaseDimension());
			dimensionsList.add(new TestCaseClassificationDimension());
			dimensionsList.add(new TestCaseStateDimension());
			dimensionsList.add(new TestPlanDimension());
			dimensionsList.add(new TestPlanStateDimension());
			dimensionsList.add(new TestSuiteDimension());
			dimensionsList.add(new TestSuiteStateDimension());
			dimensionsList.add(new TestSuiteClassificationDimension());
			dimensionsList.add(new ProjectDimension());
			dimensionsList.add(new ResourceDimension());
			dimensionsList.add(new SeverityDimension());
			dimensionsList.add(new PriorityDimension());
			dimensionsList.add(new ComponentDimension());
			dimensionsList.add(new PlatformDimension());
			dimensionsList.add(new ImpactRankDimension());
			dimensionsList.add(new ProbabilityCostRankDimension());
			dimensionsList.add(new ProbabilityRankDimension());
			dimensionsList.add(new RiskStateDimension());
			dimensionsList.add(new ScoreRankDimension());
			dimensionsList.add(new TimeCodeDimension());
			dimensionsList.add(new TimeSheetStateDimension());
			dimensionsList.add(new BaselineDimension());
			dimensionsList.add(new ConfigurationDimension());
            dimensionsList.add(new AssetRegistryDimension());

            dimensionsList.add(new VerdictDimension());
            dimensionsList.add(new OSTypeDimension());

           	dimensionsList.add(new RequirementTypeDimension());
            dimensionsList.add(new StabilityDimension());
        	dimensionsList.add(new DifficultyDimension());
            dimensionsList.add(new RequirementCollectionDimension());
            dimensionsList.add(new CollectionTypeDimension());
          	dimensionsList.add(new RequirementLinkTypeDimension());
        	

			Iterator<IStarETLBuild> iter = dimensionsList.iterator();

			// Dimensions run one at a time, and each checks for a stop request first, so a stop
			// takes effect between jobs.
			while (iter.hasNext()){
				this.stopIfRequested(); //Allows run to bail out earlier
				IStarETLBuild dim = iter.next();
				// Every job receives the same argument list. It includes a fresh getService lookup
				// of the internal warehouse service, cast to IInternalDataWarehouseService.
				successful = dim.execute(context.getDataWarehouseConnection(), context.getODSSchemaName(), context.getCALMSchemaName(), context.getDWSchemaName(), logger, dbVendor, (IInternalDataWarehouseService) getService(IInternalDataWarehouseService.class));
				starJobStatus=successful&&starJobStatus;
				
				//Exit Star snapshot execution when a dimension fails
				if(!successful){
					// Returning here skips the remaining dimensions, every fact job and the
					// history batch, and no dimension summary is logged. finally still runs with
					// starJobStatus false, so the failure is recorded and the notification sent.
					return false;
				}

				// Both counters advance only after a success, so when the loop completes pass
				// equals total, which is 63 for this list.
				pass++;
				total++;
			}
			
			
			logger.info(String.format("Java ETL (STAR): Dimension build execution completed! (%s out of %s passed)", pass, total)); //$NON-NLS-1$
			
			
			// Fact list: 16 jobs added unconditionally, then 23 requirement-collection jobs when
			// loadNewRMMetrics is true, then 15 more. That gives 31 or 54 jobs in total, run in
			// insertion order.
			ArrayList<IStarETLBuild> factsList = new ArrayList<IStarETLBuild>();

	        factsList.add(new BuildRequExecDateMetricsFactETL());
	        factsList.add(new BuildRequestMetricsFactETL());
	        factsList.add(new BuildRequirementMetricsFactETL());
	        factsList.add(new ExecutionResultPointsMetricsFactETL());
	        factsList.add(new ExecutionResultDateMetricsFactETL());
	        factsList.add(new ExecutionResultMetricsFactETL());
	        factsList.add(new ExecutionWorkitemMetricsFactETL());
	        factsList.add(new ExecWorkitemIterMetricsFactETL());
	        factsList.add(new ExecWorkitemRequMetricsFactETL());
	        factsList.add(new ExecutionResultPointsIterMetricsFactETL());
	        factsList.add(new ExecutionResultIterMetricsFactETL());
	        factsList.add(new JobExecDateMetricsFactETL());
	        factsList.add(new LabResourceUtilizationFactETL());
	        factsList.add(new RequCreatiTplanDateMetricsFactETL());        
	        factsList.add(new RequestTestPlanMetricsNew());
	        factsList.add(new RequirementMetricsFactETL());


	        // Example: with the ignore property false, loadNewRMMetrics becomes true, the list
	        // grows from 31 to 54 jobs, and the summary reads "n out of 54 passed".
	        if(loadNewRMMetrics){
	        	factsList.add(new RequirementCollectionMetricsFactETL());
		        factsList.add(new RequirementReferencesByCollectionFactETL());
		        factsList.add(new RequirementTCCoverageByCollectionCovered());
		        factsList.add(new RequirementTCCoverageByCollectionCoveredByTCS());
		        factsList.add(new RequirementTCCoverageByCollectionNotCovered());
		        factsList.add(new RequirementWICoverageByCollectionNotCovered());
		        factsList.add(new RequirementWICoverageByCollectionCovered());
		        factsList.add(new RequirementWICoverageByCollectionCoveredByStatus());
		        factsList.add(new RequirementWICoverageByCollectionCoveredByType());
		        factsList.add(new RequirementWICoverageByCollectionCoveredByTypeAndStatus());
		        
		        
		        factsList.add(new RequirementTCERWICoverageByCollection());
		        factsList.add(new RequirementTCERWICoverageByCollectionCovered());
		        factsList.add(new RequirementDownstreamCoverageByCollectionCovered());
		        factsList.add(new RequirementDownstreamCoverageByCollectionCoveredNoLow());
		        factsList.add(new RequirementDownstreamCoverageByCollectionNoLinks());
		        factsList.add(new RequirementDownstreamCoverageByCollectionNoOuterLinks());
		        
		        factsList.add(new RequirementUpstreamCoverageByCollectionCovered());
		        factsList.add(new RequirementUpstreamCoverageByCollectionCoveredNoUp());
		        factsList.add(new RequirementUpstreamCoverageByCollectionNoLinks());
		        factsList.add(new RequirementUpstreamCoverageByCollectionNoOuterLinks());
		        
		        factsList.add(new RequirementCoverageByLinkTypeCovered());
		        factsList.add(new RequirementCoverageUpDownCovered());
		        factsList.add(new RequirementCoverageByLinkTypeNotCovered());
		        
	        }
	        
	        // These jobs are added after the conditional block, so they run after the
	        // requirement-collection jobs whenever those are enabled.
	        factsList.add(new RequirementTestcaseMetricsFactETL());
	        factsList.add(new RequirementTestplanMetricsFactETL());
	        factsList.add(new TestCaseIterMetricsFactETL());
	        factsList.add(new TestCaseMetricsFactETL());
	        factsList.add(new ProjTestCaseMetricsFactETL());
	        factsList.add(new ProjTestCaseTplanMetricsFactETL());
	        factsList.add(new TestCaseProjectRequirementMetricsFactETL());
	        factsList.add(new RequestFactETL());
	        factsList.add(new TimesheetFactETL());
	        factsList.add(new TimesheetTimecodeFactETL());
	        factsList.add(new RisksFactETL());
	        factsList.add(new MoProjResDemSuppMetricsFactETL());
	        factsList.add(new WkProjResDemSuppMetricsFactETL());
	        factsList.add(new RequestCreationDateMetrics() );
	        factsList.add(new RequestClosureDateMetrics() );
	        
	        // Counters reset so the fact summary does not include the 63 dimension counts.
	        pass = total = 0;
	        Iterator<IStarETLBuild> iter1 = factsList.iterator();
	        while (iter1.hasNext()){
	        	// total counts the job before the stop check and before execution, so it includes
	        	// every job reached, whether or not it succeeds.
	        	total++;
	        	this.stopIfRequested(); //Allows run to bail out earlier
	            IStarETLBuild fact1 = iter1.next();
	            successful = fact1.execute(context.getDataWarehouseConnection(), context.getODSSchemaName(), context.getCALMSchemaName(), context.getDWSchemaName(), logger, dbVendor, (IInternalDataWarehouseService) getService(IInternalDataWarehouseService.class));
	            // Unlike the dimension loop, a failed fact job does not stop the batch; it only
	            // clears starJobStatus. Example: 54 jobs with two failures logs "52 out of 54
	            // passed". The remaining jobs and the history batch still run, and the method
	            // returns false.
	            starJobStatus=successful&&starJobStatus;
	            if (successful){
	                pass++;
	            }
	        }
	        
	        logger.info(String.format("Java ETL (STAR): Fact build execution completed! (%s out of %s passed)", pass, total)); //$NON-NLS-1$
			
	        // The 26 history jobs run only when loadHistoricalLookups is true. With the field's
	        // default of false and no property value, this whole block is skipped.
	        if (loadHistoricalLookups) {
				//History based cubes 
				ArrayList<IStarETLBuild> historyList = new ArrayList<IStarETLBuild>();
					
				historyList.add(new BuildExecDateMetricsHistETL());
				historyList.add(new BuildRequExecDateMetricsHistETL());
				historyList.add(new ExecResPointMetricsHistETL());
				historyList.add(new ExecResultDateMetricsHistETL());
				historyList.add(new ExecutionResultMetricsHistETL());
				historyList.add(new ExecutionWorkitemMetricsHistETL());
				historyList.add(new ExecWorkitemIterMetricsHistETL());
				historyList.add(new ExecWorkitemRequMetricsHistETL());
				historyList.add(new ExecResPointIterMetricsHistETL());
				historyList.add(new ExecResultIterMetricsHistETL());
				historyList.add(new JobExecutionDateMetricsHistETL());
				historyList.add(new LabResourceUtillizationMetricsHistETL());
				historyList.add(new RequirementMetricsTotalHistETL());
				historyList.add(new RequirementMetricsChangesHistETL());
				historyList.add(new RequirementTCaseMetricsChgHistETL());
				historyList.add(new RequirementTCaseMetricsTotalHistETL());
				historyList.add(new RequirementTPlanMetricsChgHistETL());
				historyList.add(new RequirementTPlanMetricsTotalHistETL());
				historyList.add(new TestCaseMetricsHistETL());
				historyList.add(new ProjTestCaseMetricsHistETL());
				historyList.add(new ProjTestCaseTplanMetricsHistETL());
				historyList.add(new TestCaseIterMetricsHistETL());
				historyList.add(new TestCaseProjectRequiMetricsHistETL());
				historyList.add(new RequestCloseTestPlanDateHistETL());
				historyList.add(new RequestMetricsTotalHistETL());
				historyList.add(new RequestTestPlanMetricsTotalHistETL());


				// Same counting as the fact loop: failures add to total but not to pass, clear
				// starJobStatus, and do not end the loop.
				pass = total = 0;
				Iterator<IStarETLBuild> iter3 = historyList.iterator();
				while (iter3.hasNext()){
					this.stopIfRequested(); //Allows run to bail out earlier
					total++;
					IStarETLBuild hist = iter3.next();
					// History jobs take the same arguments as the dimension and fact jobs.
					successful = hist.execute(context.getDataWarehouseConnection(), context.getODSSchemaName(), context.getCALMSchemaName(), context.getDWSchemaName(), logger, dbVendor, (IInternalDataWarehouseService) getService(IInternalDataWarehouseService.class));
					starJobStatus=successful&&starJobStatus;
					if (successful){
						pass++;
					}
				}
				
				logger.info(String.format("Java ETL (STAR): History build execution completed! (%s out of %s passed)", pass, total)); //$NON-NLS-1$
			}
	        
			// True only if every step ran and passed. The finally block runs before the caller
			// receives this value.
			return starJobStatus;
		} catch (Exception e) {
			// Cleared before rethrowing, so finally records a failed run and sends the
			// notification even if many steps had already succeeded.
			starJobStatus=false;
			logger.error(e.getMessage(), e);
			// Wraps every exception caught here, including a TeamRepositoryException thrown inside
			// the try, so callers find the original exception as the cause.
			throw new TeamRepositoryException(e);
		} finally {
			// Runs on every exit from the try, including the early return after a dimension
			// failure and the exception path. It writes the final status and the start time, keyed
			// by the same fixed id string that getResourceGroupIds returns.
			DataWarehouseFunctions.setModifiedSince(context.getDataWarehouseConnection(), context.getConfigSchemaName(), starJobStatus, startTime, "_0000000000000000000000"); //$NON-NLS-1$
			// Sent only when the accumulated status is false. That covers a thrown exception, a
			// failed cleanup or dimension, and any failed fact or history job.
			if(!starJobStatus)getInternalDataWarehouseService().sendSnapshotFailureNotification("_0000000000000000000000");
			// The finish log carries the same accumulated status that was recorded above.
			EtlLoggingUtil.logEtlJobFinished(logger, getDisplayName(),starJobStatus);
		}
		
	}

	/**
	 * Fixed answer that does not depend on any field or server check.
	 */
	@Override
	public boolean jtsOnly() {
		return true;
	}

	@Override
	public boolean isConfigurable() {
		return false;
	}
	@Override
	public boolean pingConnection() {
		return true;
	}

	@Override
	protected String[] getXDCIds() {
		return new String[]{};
	}

	@Override
	protected String[] getResourceCategories() {
		return new String[]{};
	}

	@Override
	public IRemoteSnapshotService.Precedence getPrecedence() {
		return IRemoteSnapshotService.Precedence.lowest;
	}

	/**
	 * Builds a new list on each call. It holds one fixed id on a Jazz Team Server or standalone
	 * server and is empty otherwise. The id is the same string updateSnapshot passes to
	 * setModifiedSince and sendSnapshotFailureNotification.
	 */
	public List<String> getResourceGroupIds() {
		List<String> ids = new ArrayList<String>();
		// Only run if we're on the server
		IServerDescriptionService descriptionService = getDescriptionService();
		if ((descriptionService.isThisJazzTeamServer()) || (descriptionService.isThisStandalone()))
			ids.add("_0000000000000000000000");
		return ids;
	}
	
	/**
	 * Looks the service up on every call without caching it, and casts the result to
	 * IServerDescriptionService.
	 */
	private IServerDescriptionService getDescriptionService(){
		return (IServerDescriptionService)getService(IServerDescriptionService.class);
	}
	
	/**
	 * Looks the service up on every call, the same way updateSnapshot obtains the service it
	 * passes to each job.
	 */
	private IInternalDataWarehouseService getInternalDataWarehouseService(){
		return (IInternalDataWarehouseService)getService(IInternalDataWarehouseService.class);
	}
}
