package com.ibm.team.repository.service.internal.compatibility.auth;

import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.util.IRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves requests of a server whose users log in at its team server: finds the request's user
 * there, or sends the user to log in.
 */
public interface IDelegatedAuthHandler {

    /**
     * May write to the response itself, as when it sends the user to log in.
     */
    IAuthRequestHandlerRunnable handleRequest(HttpServletRequest request, HttpServletResponse response, IRequestHandler servletHandler)
            throws ServletException, IOException;
}
