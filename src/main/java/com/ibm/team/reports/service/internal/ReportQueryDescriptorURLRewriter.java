/*
 * Rewrites report query parameter values that hold URLs, using IJPIMappingService: on save it maps
 * them to JPI form, and on fetch it maps them back to URLs. rewrite tokenizes each parameter
 * value, maps each token starting with "http", and writes the rebuilt value back only when some
 * mapped token differs from the original.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.common.internal.ReportQueryDescriptor;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryDescriptorURLRewriter implements IRepositoryItemURLRewriter<ReportQueryDescriptor>
{
    public void rewriteItemOnSave(IJPIMappingService mappingService, ReportQueryDescriptor item) throws TeamRepositoryException
    {
        rewrite(mappingService, item, true);
    }

    public void rewriteItemOnFetch(IJPIMappingService mappingService, ReportQueryDescriptor item) throws TeamRepositoryException
    {
        rewrite(mappingService, item, false);
    }
    
    private void rewrite(IJPIMappingService mappingService, ReportQueryDescriptor item, boolean toJPI) throws TeamRepositoryException
    {
        Map<String, String> newEntries = new HashMap<String, String>();
        // Changes are gathered in newEntries and applied after the loop, so the parameter map is
        // not altered while its entry set is being iterated.
        for (Object obj : item.getParameters().entrySet())
        {
            @SuppressWarnings("unchecked")
            Map.Entry<String, String> entry = (Map.Entry<String, String>)obj;
            String paramValue = entry.getValue();
            // Null values, and values for which Util.tokenize returns null, are left unchanged.
            if (paramValue == null)
                continue;
            String[] values = Util.tokenize(paramValue);
            if (values == null)
                continue;
            StringBuilder updatedValue = new StringBuilder();
            boolean update = false;
            for (String oldParam : values)
            {
                String newParam;
                if (oldParam.startsWith("http"))
                {
                    newParam = null;
                    if (toJPI)
                        newParam = mappingService.urlToJpi(oldParam);
                    else
                        newParam = mappingService.jpiToUrl(oldParam);
                    if (!newParam.equals(oldParam))
                        update = true;
                }
                else
                    newParam = oldParam;
                if (updatedValue.length() != 0)
                    updatedValue.append(',');
                updatedValue.append('\'' + newParam + '\'');
            }
            if (update)
                newEntries.put(entry.getKey(),
                               updatedValue.toString());
        }
        if (!newEntries.isEmpty())
            item.getParameters().putAll(newEntries);
    }
}
