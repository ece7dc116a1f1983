/*
 * Builds floating-license clients aimed at the server under test, and reads how many floating
 * licenses are in use. Both client factories take the endpoint from getJazzServerUrl and get their
 * collaborator services from the test framework's getService. The managed variant also takes a
 * renewal rate, applied after construction. getUsedFloatingLicenses reads a count from the managed
 * client's in-use report for one license id.
 */
package com.ibm.team.repository.server.jts.tests.license;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.license.FloatingLicenseClient;
import com.ibm.team.repository.service.internal.license.ManagedFloatingLicenseClient;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.tests.license.AbstractLicenseTest;

import org.apache.commons.httpclient.URI;

public class AbstractJTSLicenseTest extends AbstractLicenseTest {

    public AbstractJTSLicenseTest(String name) {
        super(name);
    }

    protected ManagedFloatingLicenseClient getFloatingLicenseClient() throws Exception {
        // Uses a renewal rate of 1000 ms; tests that need renewals inside short sleeps pass a
        // smaller value to the overload below.
        return getFloatingLicenseClient(1000);
    }

    protected ManagedFloatingLicenseClient getFloatingLicenseClient(int renewalRateInMs) throws Exception {
        URI uri = getLicenseClientURL();
        IDistributedOperationService distributedService = getService(IDistributedOperationService.class);
        IServerDescriptionService descriptionService = getService(IServerDescriptionService.class);
        IAuthenticatingClientService authService = (IAuthenticatingClientService)getService(IAuthenticatingClientService.class);
        // getURI yields the URL as a string; the other services are passed exactly as getService
        // returned them.
        ManagedFloatingLicenseClient client = new ManagedFloatingLicenseClient(uri.getURI(), distributedService, descriptionService, authService,0l);
        // The caller's rate in milliseconds is applied after construction;
        // FloatingLicenseClientTests passes 100 so renewals happen within its sleeps.
        client.setRenewalRate(renewalRateInMs);
        return client;
    }

    protected FloatingLicenseClient getUnmanagedLicenseClient() throws Exception {
        URI uri = getLicenseClientURL();

        // Unlike the managed client, this one gets no distributed-operation service and no renewal
        // rate.
        FloatingLicenseClient client = new FloatingLicenseClient(uri.getURI(),
            getService(IAuthenticatingClientService.class),
            getService(IServerDescriptionService.class));
        return client;
    }

    /**
     * Get the number of floating licenses in use for the given license id
     * @param client
     * @param licenseId
     * @return
     * @throws TeamRepositoryException
     */
    protected int getUsedFloatingLicenses(ManagedFloatingLicenseClient client, String licenseId) throws TeamRepositoryException {
        JSONObject inUse = client.getLicensesInUse(licenseId);
        // The "used" entry must be a Long, and intValue narrows it to int; if the entry is
        // missing, the cast yields null and intValue throws NullPointerException.
        return  ((Long) inUse.get("used")).intValue();
    }

    private URI getLicenseClientURL() throws Exception {
        // The false flag tells commons-httpclient that the server URL string is not yet escaped.
        URI uri = new URI(getJazzServerUrl(), false);
        return uri;
    }

}
