package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.service.oauth.IAuthenticatingClientService.ProviderStatus;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * The response of an outbound call, kept open until it is closed.
 */
public interface IClientResponse {

    /**
     * @return the response, or null when the call ended without {@link ProviderStatus#PROVIDER_RESPONDED}
     */
    HttpResponse getResponse();

    /**
     * Only PROVIDER_RESPONDED comes with a non-null response.
     */
    ProviderStatus getProviderStatus();

    /**
     * The response stays open until this is called.
     */
    void close() throws IOException;
}
