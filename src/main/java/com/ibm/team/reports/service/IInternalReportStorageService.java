/*
 * Declares storage of opaque report content addressed by a type, key and sub key: writing a
 * stream, listing keys and sub keys, reading content into a stream, refreshing entries ahead of
 * cleanup, and deleting entries modified before a timestamp. The fetch and refresh calls report
 * with their boolean result whether anything matched.
 */
package com.ibm.team.reports.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;

public interface IInternalReportStorageService
{
    public void putContent(String type, String key, String subKey, InputStream content) throws TeamRepositoryException;
    
    public String[] fetchKeys(String type) throws TeamRepositoryException;
    
    public String[] fetchSubKeys(String type, String key) throws TeamRepositoryException;
    
    public boolean fetchContent(String type, String key, String subKey, OutputStream content) throws TeamRepositoryException;

    public boolean fetchContentAndDelayCleanup(String type, String key, String subKey, OutputStream content) throws TeamRepositoryException;
    
    public boolean delayCleanup(String type, String key, String subKey) throws TeamRepositoryException;
    
    public void deleteContent(String type, String key, String subKey, Timestamp modifiedBefore) throws TeamRepositoryException;
}
