package com.ibm.team.repository.common.internal.distributed;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that a node of a cluster may pass on to the other nodes. A server that
 * runs alone, as this one does, answers it itself.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AllowProxyingToClusterNodes {
}
