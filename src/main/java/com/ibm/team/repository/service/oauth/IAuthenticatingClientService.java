package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

/**
 * Sends requests to this server or its friends, signed with OAuth as the current user (or, for
 * calls as the application, with the friend's consumer key alone).
 */
public interface IAuthenticatingClientService {

    /**
     * How an outbound call ended.
     */
    public static enum ProviderStatus {
        /** The target answered; the response was handed to the processor. */
        PROVIDER_RESPONDED,
        /** The target asks for authorization; the incoming response now asks the user for it. */
        PROVIDER_REQUIRES_AUTH,
        /** The target refused the call. */
        PROVIDER_DENIED_AUTH
    }

    @Deprecated
    boolean hasAccessToken(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException;

    @Deprecated
    boolean hasAuthorizedRequestToken(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException;

    /**
     * The processor gets the response only when the call ends with PROVIDER_RESPONDED.
     */
    ProviderStatus send(HttpHost host, HttpRequest request, boolean handleAuthResponse, IResponseProcessor responseProcessor) throws IOException, TeamRepositoryException;

    /**
     * The call is signed with the friend's consumer key alone, not as the current user.
     */
    ProviderStatus sendAsApplication(HttpHost host, HttpRequest request, IResponseProcessor responseProcessor) throws IOException, TeamRepositoryException;

    /**
     * The returned response stays open until the caller closes it, whatever its status.
     */
    IClientResponse sendWithResponse(HttpHost host, HttpRequest request, boolean handleAuthResponse) throws IOException, TeamRepositoryException;

    /**
     * This is the application call of sendWithResponse. Its response must also be closed by the
     * caller.
     */
    IClientResponse sendAsApplicationWithResponse(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException;
}
