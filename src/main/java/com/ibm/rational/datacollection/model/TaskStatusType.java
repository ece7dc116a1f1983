/*
 * The states a TaskStatus moves through.
 */
package com.ibm.rational.datacollection.model;

public enum TaskStatusType {
	Running, Success, Failed, Cancelled
}
