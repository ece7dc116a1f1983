/*
 * Extracts plain text from a resource's content with Apache POI and passes it, with the resource's
 * properties, to the field collector. collectFields opens the content stream and returns at once
 * when there is none. It only processes content whose raw byte length is under a fixed cap. Around
 * extraction it switches this thread's POI extractor preference and then restores it. Text
 * extraction and property collection fail independently, and the stream is closed on every path.
 */
package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.poi.POITextExtractor;
import org.apache.poi.extractor.ExtractorFactory;

public class MSExcelTextIndexer extends AbstractTextIndexer {

    public void collectFields(IResource resource, int fileType, IndexingContext context, IndexingProblemHandler problemHandler, FieldCollector fieldCollector, int operation, 
        String appId, boolean noIndexProperties) {

        InputStream inputStream = context.contentAsInputStream(resource);
        // With no content stream, neither text nor resource properties are added.
        if (inputStream == null) {
            return;
        }
        // Compared against the byte count of the content, not the length of the extracted text.
        final int MAX_TEXT_LENGTH = 30000000;
        try {
            long resourceSize = resource.getContent().getRawLength();
            // Content at or above the cap adds no fields at all, not even properties, but the
            // stream is still closed by the outer finally.
            if (resourceSize < MAX_TEXT_LENGTH) {
                // The preference is per thread, so the old value is saved here and put back in the
                // finally below, leaving other POI use on this thread as it was.
                boolean preferEventExtractors = ExtractorFactory.getThreadPrefersEventExtractors();
                ExtractorFactory.setThreadPrefersEventExtractors(true);
                try {
                    POITextExtractor extractor = ExtractorFactory.createExtractor(inputStream);
                    // The whole extracted text is held in memory as one String before it is
                    // wrapped as a reader.
                    Reader extractorReader = new StringReader(extractor.getText());
                    BufferedReader input = new BufferedReader(extractorReader);
                
                    fieldCollector.addContentField(input);
                } catch (Exception e) {
                    problemHandler.handleConfigError(this, e);
                    logException(resource, e);
                } finally {
                    ExtractorFactory.setThreadPrefersEventExtractors(preferEventExtractors);
                }
                // A separate try block lets properties still be added when text extraction has
                // failed.
                try {
                    addResourceProperties(resource, fieldCollector, context, appId);
                } catch (Exception e) {
                    problemHandler.handleConfigError(this, e);
                    logException(resource, e);
                }
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                logException(resource, e);
            }
        }
    }

}
