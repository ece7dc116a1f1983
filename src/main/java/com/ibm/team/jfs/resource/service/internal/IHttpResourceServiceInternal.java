package com.ibm.team.jfs.resource.service.internal;

/**
 * The storage over HTTP, at /jts/storage/&lt;area&gt;[/&lt;name&gt;] (and
 * /jts/service/&lt;this interface&gt;/&lt;area&gt;[/&lt;name&gt;]).
 */
public interface IHttpResourceServiceInternal {
}
