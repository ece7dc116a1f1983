package com.ibm.team.reports.common.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;

import java.util.Map;

/**
 * A saved report query: the values of its parameters by name.
 */
public interface ReportQueryDescriptor extends ISimpleItem {

	/**
	 * As in IStorageNode, the name and namespace come from ReportsPackage, so reading this
	 * constant initializes it first.
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ReportsPackage.eINSTANCE.getReportQueryDescriptor().getName(), ReportsPackage.eNS_URI);

	/**
	 * The parameters, a live map: changes are changes of the item.
	 */
	Map<String, String> getParameters();
}
