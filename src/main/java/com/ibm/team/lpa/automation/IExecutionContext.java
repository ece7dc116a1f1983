package com.ibm.team.lpa.automation;

/**
 * The named values the tasks of an automation hand to each other.
 */
public interface IExecutionContext {

	/**
	 * A context may be shared across threads, for example by AsyncTask, so TemplateContext
	 * synchronizes these methods.
	 */
	Object getValue(String name);

	void setValue(String name, Object value);
}
