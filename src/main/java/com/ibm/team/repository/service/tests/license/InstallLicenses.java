package com.ibm.team.repository.service.tests.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The licence key jars a test needs installed: resources under licenses/ on the class path, which
 * {@link AbstractLicenseTest} adds before the test runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InstallLicenses {

	/**
	 * Resource names under licenses/; for example "a.jar" is read from licenses/a.jar.
	 */
	String[] value();
}
