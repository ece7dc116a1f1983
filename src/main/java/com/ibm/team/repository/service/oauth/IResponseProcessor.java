package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Reads the response of an outbound call.
 */
public interface IResponseProcessor {

    /**
     * This is called only when the target answered.
     */
    void processResponse(HttpResponse response) throws IOException, TeamRepositoryException;
}
