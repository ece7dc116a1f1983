// Stand-in for the com.ibm.juno REST framework (not served): a setting of a REST resource.
package com.ibm.juno.server.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A name and value set on a {@link RestResource}; the stand-in reads RestServlet.allowMethodParam.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {

	String name();

	String value();
}
