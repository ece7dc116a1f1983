package com.ibm.team.lpa.common.services;

/**
 * The lifecycle-project resources over HTTP: "&lt;resource&gt;[/&lt;rest&gt;]" goes to the resource
 * the extension point com.ibm.team.lpa.common.resource declares for its path.
 */
public interface ILpaResourceService {
}
