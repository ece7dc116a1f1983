package com.ibm.team.process.internal.common.service;

public interface IProcessMigrationService {
}
