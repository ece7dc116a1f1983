/*
 * Runs and reports warehouse loads. A POST hands the named map groups, with the service's current
 * database type and warehouse location, to a background ScheduleTask and keeps its Future. A GET
 * reports that Future's failure first, then every status held in ETLStatusStorage as JSON. A
 * DELETE asks each running status to cancel. The Future is the only state kept here; progress of
 * the runs lives in the shared status storage.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.etl.storage.ETLStatusStorage;
import com.ibm.rational.datacollection.etl.tasks.ScheduleTask;
import com.ibm.rational.datacollection.etl.utils.ExceptionUtil;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.DataCollectionRestService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /jobs: POST runs the map groups named by the parameter mapGroup (202); GET lists the statuses of
 * the map groups' last runs, after the failure of the last schedule if it failed; DELETE cancels
 * the running map groups.
 */
public class JobResource extends AbstractResource {

	private final DataCollectionRestService service;
	/**
	 * Cached pool: each POST takes an idle or a new thread, so several schedules can run at once,
	 * but only the last one's Future is kept.
	 */
	private final ExecutorService scheduler = Executors.newCachedThreadPool();
	/**
	 * Volatile so that a GET on another request thread sees the Future of the latest POST; it is
	 * null until the first POST.
	 */
	private volatile Future<Void> lastSchedule;

	public JobResource(DataCollectionRestService service) {
		this.service = service;
	}

	@Override
	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response,
			AbstractDataCollectionService context) throws TeamRepositoryException {
		String[] names = request.getParameterValues("mapGroup"); //$NON-NLS-1$
		// With no mapGroup parameter the list is empty; duplicate names are kept as sent.
		List<String> mapGroups = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
		// The database type and location are read anew on each POST, so a changed setting applies
		// to the next run.
		lastSchedule = scheduler.submit(new ScheduleTask(mapGroups, service.getDBType(), service.getWarehouseLocation(), false));
		response.setStatus(HttpServletResponse.SC_ACCEPTED);
	}

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response,
			AbstractDataCollectionService context) throws TeamRepositoryException {
		JSONArray jobs = new JSONArray();
		Future<Void> schedule = lastSchedule;
		// Only a finished, uncancelled schedule is read, so get neither blocks nor throws
		// CancellationException; a schedule that succeeded adds no entry.
		if (schedule != null && schedule.isDone() && !schedule.isCancelled()) {
			try {
				schedule.get();
			} catch (ExecutionException e) {
				JSONObject failure = new JSONObject();
				failure.put("name", "schedule"); //$NON-NLS-1$ //$NON-NLS-2$
				failure.put("status", TaskStatusType.Failed.name()); //$NON-NLS-1$
				failure.put("message", ExceptionUtil.getExceptionMessageFromThrowable(e.getCause())); //$NON-NLS-1$
				jobs.add(failure);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, and the list is then written without a failure
				// entry.
				Thread.currentThread().interrupt();
			}
		}
		List<TaskStatus> statuses = ETLStatusStorage.getTaskStatuses();
		// Sorted by name in place, so the order of entries is the same from call to call.
		statuses.sort(Comparator.comparing(TaskStatus::getName));
		for (TaskStatus status : statuses) {
			jobs.add(toJSON(status));
		}
		writeJsonResponse(response, jobs);
	}

	@Override
	public void delete(String relativeUri, HttpServletRequest request, HttpServletResponse response,
			AbstractDataCollectionService context) throws TeamRepositoryException {
		for (TaskStatus status : ETLStatusStorage.getTaskStatuses()) {
			if (status.getStatusType() == TaskStatusType.Running) {
				status.cancel();
			}
		}
		// 202 is answered even when no status was running.
		response.setStatus(HttpServletResponse.SC_ACCEPTED);
	}

	private static JSONObject toJSON(TaskStatus status) {
		JSONObject json = new JSONObject();
		json.put("name", status.getName()); //$NON-NLS-1$
		// A status with no type yet is written as JSON null.
		json.put("status", status.getStatusType() == null ? null : status.getStatusType().name()); //$NON-NLS-1$
		json.put("startTime", Long.valueOf(status.getStartTime())); //$NON-NLS-1$
		json.put("endTime", Long.valueOf(status.getEndTime())); //$NON-NLS-1$
		// Each counter is read by its own get call at the time of the request.
		json.put("retrievedResources", Long.valueOf(status.getRetreivedResources().get())); //$NON-NLS-1$
		json.put("insertedRows", Long.valueOf(status.getInsertedRows().get())); //$NON-NLS-1$
		json.put("updatedRows", Long.valueOf(status.getUpdatedRows().get())); //$NON-NLS-1$
		json.put("failedResources", Long.valueOf(status.getFailedResources().get())); //$NON-NLS-1$
		// A map group nests its children's statuses under resourceGroups by recursion; other
		// statuses have no such key.
		if (status.isMapGroup()) {
			JSONArray children = new JSONArray();
			for (TaskStatus child : status.getChildrenStatus()) {
				children.add(toJSON(child));
			}
			json.put("resourceGroups", children); //$NON-NLS-1$
		}
		return json;
	}
}
