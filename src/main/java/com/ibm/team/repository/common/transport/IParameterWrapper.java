package com.ibm.team.repository.common.transport;

/**
 * The parameters of a REST call: the request's query or form parameters fill the public fields of
 * the same name.
 */
public interface IParameterWrapper {
}
