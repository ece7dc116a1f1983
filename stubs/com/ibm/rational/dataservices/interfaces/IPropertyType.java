/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces;

/**
 * A declared property of a resource type, with its XML schema type.
 */
public interface IPropertyType extends ILocalizable {
}
