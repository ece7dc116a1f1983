/*
 * Starts the client's extension registries and the event source when the bundle starts. On stop,
 * it stops those registries, logs out every team repository, cancels all jobs and waits briefly
 * for them to end, then shuts down the event source last.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator
 * 
 * 
 */
public class TeamPlatformActivator implements BundleActivator
{
	
	public void start(final BundleContext context) throws Exception
	{
		startExtensionRegistries();
		
		// Set up event source
		TeamPlatformConstants.initializeEventSourceTPE();
	}		
	
		
	private void startExtensionRegistries() {
		ClientLibraryFactoryRegistry.INSTANCE.start();
		LoginHandlerExtensionReader.INSTANCE.start();
		CertificateHandlerExtensionReader.INSTANCE.start();
		LoginInfoExtensionReader.INSTANCE.start();
	}	
	
	public void stop(final BundleContext context) throws Exception
	{
		// stop extension registries
		stopExtensionReaders();
		ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
		for (ITeamRepository repo : repos){
			repo.logout();
		}
		// if there are jobs still running, wait for them to complete. Time out after 5 seconds.
		Job.getJobManager().cancel(null);
		int count = 0;
		// Polls once a second for at most five rounds and leaves as soon as the job manager
		// reports no jobs. The event source is shut down afterwards, whether or not jobs are left.
		while (Job.getJobManager().find(null).length > 0 && count < 5){
			count++;
			Thread.sleep(1000);
		}
		TeamPlatformConstants.shutDownEventSourceTPE();
	}

	private void stopExtensionReaders()
	{
		CertificateHandlerExtensionReader.INSTANCE.stop();
		LoginHandlerExtensionReader.INSTANCE.stop();
		ClientLibraryFactoryRegistry.INSTANCE.stop();
		LoginInfoExtensionReader.INSTANCE.stop();
	}
}
