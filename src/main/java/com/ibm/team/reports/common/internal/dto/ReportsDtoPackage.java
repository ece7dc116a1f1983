/*
 * Builds the filter model in code: an abstract FilterDTO EClass that LogicalOperatorDTO and
 * RelationalOperatorDTO extend, with string attributes made by one helper, and the finished
 * package registers itself under its namespace URI. The DTO implementations look features up by
 * the names given here.
 */
package com.ibm.team.reports.common.internal.dto;

import com.ibm.team.repository.common.model.ModelPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * The reports' DTO package, built in code: the filter of a data set as logical and relational
 * operators.
 */
public class ReportsDtoPackage extends ModelPackage {

	public static final String eNS_URI = "com.ibm.team.reports.dto"; //$NON-NLS-1$

	public static final ReportsDtoPackage eINSTANCE = new ReportsDtoPackage();

	private final EClass filter;
	private final EClass logicalOperator;
	private final EClass relationalOperator;

	private ReportsDtoPackage() {
		super(eNS_URI, new ReportsDtoFactory());
		setName("reportsDto"); //$NON-NLS-1$
		setNsURI(eNS_URI);
		setNsPrefix("reportsDto"); //$NON-NLS-1$
		filter = createEClass("FilterDTO", FilterDTO.class); //$NON-NLS-1$
		// Abstract, so only the two operator classes have instances; it serves as the type of
		// operands.
		filter.setAbstract(true);
		logicalOperator = createEClass("LogicalOperatorDTO", LogicalOperatorDTO.class); //$NON-NLS-1$
		logicalOperator.getESuperTypes().add(filter);
		createEAttribute(logicalOperator, "operator", false); //$NON-NLS-1$
		EReference operands = EcoreFactory.eINSTANCE.createEReference();
		operands.setName("operands"); //$NON-NLS-1$
		operands.setEType(filter);
		// Containment: a DTO sits in at most one operands list, and adding it to another moves it
		// there.
		operands.setContainment(true);
		operands.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
		logicalOperator.getEStructuralFeatures().add(operands);
		relationalOperator = createEClass("RelationalOperatorDTO", RelationalOperatorDTO.class); //$NON-NLS-1$
		relationalOperator.getESuperTypes().add(filter);
		createEAttribute(relationalOperator, "field", false); //$NON-NLS-1$
		createEAttribute(relationalOperator, "operator", false); //$NON-NLS-1$
		createEAttribute(relationalOperator, "values", true); //$NON-NLS-1$
		// Registered last, so a lookup by eNS_URI finds the package with all its classes in place.
		EPackage.Registry.INSTANCE.put(eNS_URI, this);
	}

	/**
	 * Many-valued attributes are not unique, so the values of in ('a', 'a') keep both entries.
	 */
	private static void createEAttribute(EClass owner, String name, boolean many) {
		createEAttribute(owner, name, EcorePackage.Literals.ESTRING, many).setUnique(!many);
	}

	public EClass getLogicalOperatorDTO() {
		return logicalOperator;
	}

	public EClass getRelationalOperatorDTO() {
		return relationalOperator;
	}
}
