package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.license.nls.Messages;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses a contributor licence policy: an XML document whose root element names the purchase id,
 * the name and product of the licence, whether it floats, and holds an operation element per
 * operation id it grants.
 */
public class ContributorPolicyParser {

    public Object parse(InputStream input) throws TeamRepositoryException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE is refused, so no external entity or entity expansion can be processed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
            Element root = factory.newDocumentBuilder().parse(input).getDocumentElement();
            String purchaseId = root.getAttribute("purchaseId"); //$NON-NLS-1$
            // getAttribute returns an empty string for a missing attribute, so this check catches
            // both a missing and an empty purchase id.
            if (purchaseId.length() == 0) {
                throw new TeamRepositoryException(Messages.getServerString("ContributorPolicyParser.InvalidPolicy")); //$NON-NLS-1$
            }
            ContributorLicenseKey key = new ContributorLicenseKey(purchaseId, root.getAttribute("name")); //$NON-NLS-1$
            key.setProductName(root.getAttribute("productName")); //$NON-NLS-1$
            // Anything but "true" in any case is false, including a missing attribute.
            key.setFloating(Boolean.parseBoolean(root.getAttribute("floating"))); //$NON-NLS-1$
            // Operation elements are found at any depth under the root.
            NodeList operations = root.getElementsByTagName("operation"); //$NON-NLS-1$
            for (int i = 0; i < operations.getLength(); i++) {
                key.addOperation(((Element) operations.item(i)).getAttribute("id")); //$NON-NLS-1$
            }
            return key;
        } catch (TeamRepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new TeamRepositoryException(Messages.getServerString("ContributorPolicyParser.InvalidPolicy"), e); //$NON-NLS-1$
        }
    }
}
