package com.ibm.team.reports.common.internal.dto;

/**
 * A node of a data set's parsed filter: a logical or a relational operator.
 */
public interface FilterDTO {
}
