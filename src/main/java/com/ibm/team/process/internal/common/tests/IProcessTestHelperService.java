package com.ibm.team.process.internal.common.tests;

public interface IProcessTestHelperService {
}
