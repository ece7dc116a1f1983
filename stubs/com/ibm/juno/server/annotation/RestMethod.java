// Stand-in for the com.ibm.juno REST framework (not served): the annotation of a REST method.
package com.ibm.juno.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link RestResource} that answers the verb {@link #name()} on the path
 * {@link #path()}: <code>{x}</code> binds a segment, a final <code>/*</code> takes the rest.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RestMethod {

	String name();

	String path() default "/*";

	/** The status codes the method answers with. */
	int[] rc() default {};
}
