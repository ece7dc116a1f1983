/*
 * Answers report data-set requests by turning the selected table, parameter values, filter tree
 * and time range into a query and returning rows as Object arrays. getValues picks the path by
 * descriptor type: item tables get an IDataQuery run by the server query service, data tables go
 * to fetchData, and any other table gets SQL text run over JDBC. Each path first calls collect,
 * which walks the table and its referenced tables to gather the fields every clause needs; the
 * append methods then turn those lists into predicates or SQL fragments. Static state guarded by
 * lock lets identical concurrent queries share one run and keeps a serialized result cache.
 */
package com.ibm.team.reports.service.oda.internal;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.IViewDescriptor;
import com.ibm.team.datawarehouse.common.OrderKind;
import com.ibm.team.datawarehouse.common.ProviderKind;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService.DataSource;
import com.ibm.team.datawarehouse.service.IInternalDataWarehouseService.ProviderType;
import com.ibm.team.datawarehouse.service.ITransactionRunner;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.common.internal.dto.FilterDTO;
import com.ibm.team.reports.common.internal.dto.LogicalOperatorDTO;
import com.ibm.team.reports.common.internal.dto.RelationalOperatorDTO;
import com.ibm.team.reports.common.oda.generic.DataSetType;
import com.ibm.team.reports.common.oda.generic.Filter;
import com.ibm.team.reports.common.oda.generic.GenericConnection;
import com.ibm.team.reports.common.oda.generic.GenericQuery;
import com.ibm.team.reports.common.oda.generic.GenericResultSetMetaData;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.reports.service.IReportJobProgressMonitor;
import com.ibm.team.reports.service.oda.internal.nls.Messages;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;

public class ServiceQuery extends GenericQuery {
    
    /**
     * Null marker in quoted form. isNull accepts it along with the bare {Null} form, and both
     * fetch loops write the bare form for null string and UUID columns, so a value taken from a
     * result and passed back as a parameter matches as null again.
     */
    private static final String QUOTED_NULL = "'{Null}'"; //$NON-NLS-1$
    
    /**
     * Extra null marker, matched case-insensitively with or without quotes, but only when isNull
     * is called with live set to true; the SQL parameter and SQL filter builders call it with
     * false, so there it stays an ordinary value.
     */
    private static final String QUOTED_INFO_NOT_AVAILABLE = "'info not available'"; //$NON-NLS-1$
    
    /**
     * When getDbVendor equals this, ignoring case, getDatawarehouseValues writes every value as a
     * literal into the SQL text instead of binding it to a prepared statement.
     */
    private static final String DB2_VENDOR = "DB2"; //$NON-NLS-1$
    
    /**
     * On remote tables with this vendor, UUID values and strings of fields with flag 0x800000 are
     * padded with spaces to 40 characters before they are compared; the fetch loop trims such
     * columns when reading them back.
     */
    private static final String ORACLE_VENDOR = "ORACLE"; //$NON-NLS-1$
    
    /**
     * Service context of the thread that built this query; getValues reinstalls it when the
     * current context differs at the time it is called.
     */
    private final TeamServiceContext context;
    
    private final IInternalDataWarehouseService dataWarehouseService;
    
    private final IInternalReportService reportService;
    
    private final IProjectAreaHandle projectArea;
    
    private final IReportDescriptorHandle reportDescriptor;
    
    private final IReportJobProgressMonitor progressMonitor;
    
    /**
     * When false, collect adds an implicit false parameter for every non-parameter field carrying
     * flag 0x2000.
     */
    private final boolean showArchived;
    
    /**
     * Last ETL end time, in epoch milliseconds, seen for each snapshot name. getCachedQueryValues
     * records it for remote tables, and cacheQueryValues refuses to store results for a snapshot
     * with no entry. Guarded by lock.
     */
    private static final Map<String, Long> updateTimes = new HashMap<String, Long>();
    
    /**
     * Guards updateTimes, queryLocks and the three last-seen settings below; it is held only
     * around map and field access, never while a query or a storage call runs.
     */
    private static final Object lock = new Object();
    
    /**
     * One QueryLock per query hash while a run for that hash is in progress; an entry is added
     * before the run and removed in a finally block after it, so later requests start with a fresh
     * lock.
     */
    private static final Map<String, QueryLock> queryLocks = new HashMap<String, QueryLock>();
    
    /**
     * Last-seen temp folder, provider type and data source. All three start null, so the first
     * cache lookup after class loading sees a change and clears the whole query cache.
     */
    private static String tempFolder = null;
    
    private static IInternalDataWarehouseService.ProviderType providerType = null;
    
    private static IInternalDataWarehouseService.DataSource dataSource = null;
    
    /**
     * Parses numeric strings from parameters and filters with the default locale's conventions, so
     * grouping and decimal separators are read as that locale defines them.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();
    
    /**
     * Captures the caller's service context so getValues can reinstall it; the other arguments are
     * kept as given for the fetch paths.
     */
    public ServiceQuery(GenericConnection connection, DataSetType dataSetType, ISnapshotDescriptor snapshotDescriptor, IInternalDataWarehouseService dataWarehouseService, IInternalReportService reportService, IProjectAreaHandle projectArea, IReportDescriptorHandle reportDescriptor, IReportJobProgressMonitor progressMonitor, boolean showArchived) throws OdaException {
        super(connection, dataSetType, snapshotDescriptor);
        this.context = TeamServiceContext.getCurrent();
        this.dataWarehouseService = dataWarehouseService;
        this.reportService = reportService;
        this.projectArea = projectArea;
        this.reportDescriptor = reportDescriptor;
        this.progressMonitor = progressMonitor;
        this.showArchived = showArchived;
    }
    
    /**
     * Returns null when no snapshot descriptor is set; otherwise the table descriptor's type picks
     * the fetch path. Each path also returns null when the requested result size is zero or when
     * parameter values resolve to nothing.
     */
    protected List<Object[]> getValues() throws TeamRepositoryException {
        
        // Restores the context captured by the constructor before the service calls below run.
        if (TeamServiceContext.getCurrent() != this.context) {
            TeamServiceContext.setCurrent(this.context);
        }
        
        if (getSnapshotDescriptor() == null) {
            return null;
        }
        
        ITableDescriptor table = getTableDescriptor();
        if (table instanceof IItemDescriptor) {
            return getRepositoryValues();
        } else if (table instanceof IDataDescriptor) {
            return getDataValues();
        } else {
            return getDatawarehouseValues();
        }
    }
    
    /**
     * Adds one selection per field to the repository query, looking up each descriptor's IField in
     * map, which getDataQuery builds by pairing public field descriptors with the table's
     * selection by position. Aggregated fields are wrapped in the query's matching aggregate,
     * parameter data sets select plain columns, and any other data-set type or aggregation kind
     * throws IllegalStateException.
     */
    private void appendFields(List<IFieldDescriptor> fields, List<IFieldDescriptor> orderByFields, IDataQuery query, Map<IFieldDescriptor, IField> map) throws TeamRepositoryException {
        if (fields == null) {
            return;
        }
        
        DataSetType dataSetType = getDataSetType();
        for (IFieldDescriptor field: fields) {
            if (dataSetType == DataSetType.NORMAL || dataSetType == DataSetType.ADVANCED) {
                AggregationKind aggregationKind = field.getAggregationKind();
                if (aggregationKind == AggregationKind.NONE) {
                    query.select((ISelectionElement) map.get(field));
                } else if (aggregationKind == AggregationKind.AVG) {
                    query.select(query.avg(map.get(field)));
                } else if (aggregationKind == AggregationKind.AVG) {
                    query.select(query.avg(map.get(field)));
                } else if (aggregationKind == AggregationKind.MAX) {
                    query.select(query.max(map.get(field)));
                } else if (aggregationKind == AggregationKind.MIN) {
                    query.select(query.min(map.get(field)));
                } else if (aggregationKind == AggregationKind.SUM) {
                    query.select(query.sum(map.get(field)));
                } else if (aggregationKind == AggregationKind.COUNT) {
                    query.select(query.count(map.get(field)));
                } else if (aggregationKind == AggregationKind.COUNT_DISTINCT) {
                    query.select(query.countDistinct((map.get(field))));
                } else {
                    throw new IllegalStateException();
                }
            } else if (dataSetType == DataSetType.PARAMETER) {
                query.select((ISelectionElement) map.get(field));
            } else {
                throw new IllegalStateException();
            }
        }
    }
    
    /**
     * Writes the comma-separated select list of the SQL path into buffer. A plain field appears as
     * alias.column; an aggregated field that also sorts gets an alias from getFieldId so
     * appendOrderBy can sort on it by name. Example: the first table seen gets alias T0, so SUM
     * over its column X renders as SUM(T0.X) AS T1, because field aliases share the table counter.
     * context is the alias map shared with every other append call of getQueryString.
     */
    private void appendFields(List<IFieldDescriptor> fields, List<IFieldDescriptor> orderByFields, StringBuffer buffer, Map<Object, Object> context) throws TeamRepositoryException {
        if (fields == null) {
            return;
        }
        
        DataSetType dataSetType = getDataSetType();
        for (IFieldDescriptor field: fields) {
            if (dataSetType == DataSetType.NORMAL || dataSetType == DataSetType.ADVANCED) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                AggregationKind aggregationKind = field.getAggregationKind();
                if (aggregationKind != AggregationKind.NONE) {
                    appendAggregation(field, aggregationKind, buffer, context);
                    if (orderByFields != null && orderByFields.contains(field)) {
                        buffer.append(" AS ");
                        buffer.append(getFieldId(field, context, true));
                    }
                } else {
                    buffer.append(getQualifiedName(field, context));
                }
            } else if (dataSetType == DataSetType.PARAMETER) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(getQualifiedName(field, context));
            } else {
                throw new IllegalStateException();
            }
        }
    }
    
    /**
     * Builds an inclusive range predicate on the time field from the base class's from and to
     * times. Returns null when there is no time field or neither bound is set, and just the set
     * bound when only one exists. The field's IField must be a date-time field for the cast to
     * hold.
     */
    private IPredicate appendFromTo(IFieldDescriptor timeField, IDataQuery query, Map<IFieldDescriptor, IField> map) throws TeamRepositoryException {
        if (timeField == null) {
            return null;
        }
        
        IPredicate fromPredicate = null;
        Timestamp fromTime = getFromTime();
        if (fromTime != null) {
            fromPredicate = ((IDateTimeField) map.get(timeField))._gtOrEq(fromTime);
        }
        
        IPredicate toPredicate = null;
        Timestamp toTime = getToTime();
        if (toTime != null) {
            toPredicate = ((IDateTimeField) map.get(timeField))._ltOrEq(toTime);
        }
        
        if (fromPredicate == null) {
            return toPredicate;
        } else if (toPredicate == null) {
            return fromPredicate;
        } else {
            return fromPredicate._and(toPredicate);
        }
    }
    
    /**
     * On remote tables, limits rows to those whose data source column starts with the repository
     * root id, written as alias.column LIKE 'rootid%'. Local tables and a missing data source
     * field add nothing. When prepared, the pattern is bound through queryValues at the same
     * position as its placeholder.
     */
    private void appendDataSource(IFieldDescriptor dataSourceField, StringBuffer buffer, List<Object> queryValues, Map<Object, Object> context, boolean prepared) throws TeamRepositoryException {
        
        if (dataSourceField == null) {
            return;
        }
        
        if (!getTableDescriptor().getProviderKind().equals(ProviderKind.REMOTE)) {
            return;
        }
        
        if (buffer.length() > 0) {
            buffer.append(" AND ");
        }
        buffer.append(getQualifiedName(dataSourceField, context));
        buffer.append(" LIKE ");
        if (prepared) {
            buffer.append('?');
            queryValues.add(dataWarehouseService.getRepoRootId().getUuidValue() + '%');
        } else {
            buffer.append('\'' + dataWarehouseService.getRepoRootId().getUuidValue() + "%'"); //$NON-NLS-1$
        }
    }
    
    /**
     * SQL form of the range: appends column >= from and column <= to, each only when that bound is
     * set, ANDed onto whatever buffer already holds. A TIMESTAMP field is bound either as epoch
     * milliseconds or as a Timestamp, depending on whether the provider stores longs for
     * timestamps, and written as the provider's timestamp literal when not prepared. A time field
     * of any other kind is compared with the raw millisecond value.
     */
    private void appendFromTo(IFieldDescriptor timeField, StringBuffer buffer, List<Object> queryValues, Map<Object, Object> context, boolean prepared) throws TeamRepositoryException {
        if (timeField == null) {
            return;
        }
        
        Timestamp fromTime = getFromTime();
        if (fromTime != null) {
            if (buffer.length() > 0) {
                buffer.append(" AND ");
            }
            buffer.append(getQualifiedName(timeField, context));
            buffer.append(" >= ");
            if (prepared) {
                buffer.append('?');
                if (timeField.getFieldKind().equals(FieldKind.TIMESTAMP)) {
                    // LOCAL tables map to the local provider and every other provider kind to the
                    // remote one; the same mapping recurs wherever a provider type is needed.
                    if(dataWarehouseService.storesLongsForTimestamps(getTableDescriptor().getProviderKind().equals(ProviderKind.LOCAL) ? ProviderType.local : ProviderType.remote)) {
                        queryValues.add(fromTime.getTime());
                    } else {
                        queryValues.add(fromTime);
                    }
                } else {
                    queryValues.add(fromTime.getTime());
                }
            } else {
                if (timeField.getFieldKind().equals(FieldKind.TIMESTAMP)) {
                    buffer.append(dataWarehouseService.getTimestampLiteral(getTableDescriptor().getProviderKind().equals(ProviderKind.LOCAL) ? ProviderType.local : ProviderType.remote, fromTime));
                } else {
                    buffer.append(fromTime.getTime());
                }
            }
        }
        
        Timestamp toTime = getToTime();
        if (toTime != null) {
            if (buffer.length() > 0) {
                buffer.append(" AND ");
            }
            buffer.append(getQualifiedName(timeField, context));
            buffer.append(" <= ");
            if (prepared) {
                buffer.append('?');
                if (timeField.getFieldKind().equals(FieldKind.TIMESTAMP)) {
                    if(dataWarehouseService.storesLongsForTimestamps(getTableDescriptor().getProviderKind().equals(ProviderKind.LOCAL) ? ProviderType.local : ProviderType.remote)) {
                        queryValues.add(toTime.getTime());
                    } else {
                        queryValues.add(toTime);
                    }
                } else {
                    queryValues.add(toTime.getTime());
                }
            } else {
                if (timeField.getFieldKind().equals(FieldKind.TIMESTAMP)) {
                    buffer.append(dataWarehouseService.getTimestampLiteral(getTableDescriptor().getProviderKind().equals(ProviderKind.LOCAL) ? ProviderType.local : ProviderType.remote, toTime));
                } else {
                    buffer.append(toTime.getTime());
                }
            }
        }
    }
    
    /**
     * Groups the repository query by every collected group-by field; a null list means collect
     * found no grouping was needed.
     */
    private void appendGroupBy(List<IFieldDescriptor> fields, IDataQuery query, Map<IFieldDescriptor, IField> map) throws TeamRepositoryException {
        if (fields == null) {
            return;
        }
        
        for (IFieldDescriptor field: fields) {
            query.groupBy(map.get(field));
        }
    }
    
    /**
     * Writes the GROUP BY column list; the caller adds the keyword only when the buffer ends up
     * non-empty, so a null or empty list yields no clause.
     */
    private void appendGroupBy(List<IFieldDescriptor> fields, StringBuffer buffer, Map<Object, Object> context) throws TeamRepositoryException {
        if (fields == null) {
            return;
        }
        
        for (IFieldDescriptor field: fields) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(getQualifiedName(field, context));
        }
    }
    
    /**
     * Adds one equality per reference field, linking it to the key column of the table it points
     * to, ANDed into the WHERE buffer. These conditions are the only joins, since appendTables
     * lists every table comma-separated in FROM; a reference whose table has no key field is
     * skipped and that table stays unjoined.
     */
    private void appendJoins(List<IFieldDescriptor> fields, StringBuffer buffer, Map<Object, Object> context) throws TeamRepositoryException {
        if (fields == null) {
            return;
        }
        
        for (IFieldDescriptor field: fields) {
            ITableDescriptor reference = field.getReference();
            if (reference == null) {
                continue;
            }
            
            IFieldDescriptor keyField = reference.getKeyFieldDescriptor();
            if (keyField == null) {
                continue;
            }
            
            if (buffer.length() > 0) {
                buffer.append(" AND ");
            }
            buffer.append(getQualifiedName(field, context));
            buffer.append(" = ");
            buffer.append(getQualifiedName(reference.getKeyFieldDescriptor(), context));
        }
    }
    
    /**
     * Orders the repository query by each field's order kind, read from the field's own table
     * descriptor. Fields of kind NONE are left out here, while the SQL variant sorts them
     * ascending; any other kind throws IllegalStateException.
     */
    private void appendOrderBy(List<IFieldDescriptor> fields, IDataQuery query, Map<IFieldDescriptor, IField> map) throws TeamRepositoryException {
        if (fields == null || fields.isEmpty()) {
            return;
        }
        
        for (IFieldDescriptor field: fields) {
            OrderKind kind = field.getTableDescriptor().getOrderKind(field);
            if (kind == OrderKind.NONE) {
                continue;
            }
            
            if (kind == OrderKind.ASCENDING) {
                query.orderByAsc(map.get(field));
            } else if (kind == OrderKind.DESCENDING) {
                query.orderByDsc(map.get(field));
            } else {
                throw new IllegalStateException();
            }
        }
    }
    
    /**
     * Writes the ORDER BY list. A field with kind NONE sorts ascending, so every collected field
     * still contributes. A plain field sorts by alias.column; an aggregated field sorts by the
     * alias appendFields gave it, or repeats the aggregate when no alias exists, giving T1 ASC in
     * one case and SUM(T0.X) ASC in the other.
     */
    private void appendOrderBy(List<IFieldDescriptor> fields, StringBuffer buffer, Map<Object, Object> context) throws TeamRepositoryException {
        if (fields == null || fields.isEmpty()) {
            return;
        }
        
        for (IFieldDescriptor field: fields) {
            OrderKind kind = field.getTableDescriptor().getOrderKind(field);
            if (kind == OrderKind.NONE) {
                kind = OrderKind.ASCENDING;
            }
            
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            AggregationKind aggregationKind = field.getAggregationKind();
            if (aggregationKind == AggregationKind.NONE) {
                buffer.append(getQualifiedName(field, context));
            } else {
                String id = getFieldId(field, context, false);
                if (id == null) {
                    appendAggregation(field, aggregationKind, buffer, context);
                } else {
                    buffer.append(id);
                }
            }
            
            if (kind == OrderKind.ASCENDING) {
                buffer.append(" ASC");
            } else if (kind == OrderKind.DESCENDING) {
                buffer.append(" DESC");
            } else {
                throw new IllegalStateException();
            }
        }
    }
    
    /**
     * Renders an aggregate call around the field's qualified name. COUNT_DISTINCT needs the
     * DISTINCT keyword inside the parentheses; every other kind uses its toString as the SQL
     * function name, so MAX over T0.X becomes MAX(T0.X).
     */
    private void appendAggregation(IFieldDescriptor field, AggregationKind aggregationKind, StringBuffer buffer, Map<Object, Object> context) {
        if (aggregationKind.equals(AggregationKind.COUNT_DISTINCT)) {
            buffer.append("COUNT(DISTINCT ");
            buffer.append(getQualifiedName(field, context));
            buffer.append(')');
        } else {
            buffer.append(aggregationKind.toString());
            buffer.append('(');
            buffer.append(getQualifiedName(field, context));
            buffer.append(')');
        }
    }
    
    /**
     * Builds the AND of one predicate per parameter field and hands it back through parameters[0],
     * since the return value is the success flag. fields and values are parallel lists from
     * collect, walked together with index. False means some string, UUID or numeric-string value
     * tokenized to nothing, and getDataQuery then returns null so the fetch returns null instead
     * of running. A field whose value matches no handled shape contributes no predicate.
     */
    private boolean appendParameters(List<IFieldDescriptor> fields, List<Object> values, IDataQuery query, IPredicate[] parameters, Map<IFieldDescriptor, IField> map) throws TeamRepositoryException {
        if (fields == null) {
            return true;
        }
        
        IPredicate predicate = null;
        int index = 0;
        for (IFieldDescriptor field: fields) {
            IField f = map.get(field);
            Object val = values.get(index);
            IPredicate p = null;
            // A null marker, including info not available since live is true here, matches rows
            // where the field is null, whatever the field type.
            if (isNull(val, true)) {
                p = f._isNull();
            } else if (f instanceof IStringField) {
                int flags = field.getFlags();
                // With flag 0x20 the value is split by tags() and each tag becomes a LIKE pattern
                // ORed with the others; raw is true here, so tag a matches as %|a|%. No tags
                // leaves p null and the field adds nothing.
                if ((flags & 0x20) != 0) {
                    String[] tags = tags((String) val, true);
                    if (tags != null) {
                        for (String t: tags) {
                            if (p == null) {
                                p = ((IStringField) f)._like(t);
                            } else {
                                p = p._or(((IStringField) f)._like(t));
                            }
                        }
                    }
                } else {
                    List<String> vals = null;
                    // These flags send the value through resolveVariablesAndExpand, which resolves
                    // variables through the report service and, with flag 8, appends longer values
                    // that start with a token; otherwise the value is only tokenized.
                    if ((flags & 8) != 0 ||
                        (flags & 0x200000) != 0 ||
                        (flags & 0x80) != 0 ||
                        (flags & 0x100) != 0 ||
                        (flags & 0x200) != 0 ||
                        (flags & 0x400) != 0 ||
                        (flags & 0x800) != 0 ||
                        (flags & 0x1000) != 0) {
                        vals = resolveVariablesAndExpand(field, (String) val);
                    }else {
                        vals = Arrays.asList(Util.tokenize((String) val));
                    } 
                    
                    // A value that tokenizes to nothing abandons the whole query rather than
                    // dropping just this condition.
                    if (vals == null) {
                        return false;
                    }

                    if (vals.isEmpty()) {
                        return false;
                    }
                    
                    // Null markers are pulled out of the list and become an IS NULL alternative:
                    // tokens x and {Null} give IN ('x') OR IS NULL, and null markers alone give
                    // just IS NULL.
                    List<String> strVals = new ArrayList<String>(vals.size());
                    boolean containsNull = false;
                    for (String v: vals) {
                        if (isNull(v, true)) {
                            containsNull = true;
                        } else {
                            strVals.add(v);
                        }
                    }
                    if (strVals.isEmpty()) {
                        if (!containsNull) {
                            return false;
                        }
                        p = f._isNull();
                    } else {
                        p = Util.inStringList((IStringField) f, strVals);
                        if (containsNull) {
                            p = p._or(f._isNull());
                        }
                    }
                }
            } else if (f instanceof IBooleanField) {
                // With flag 0x2000, rows where the field is null also match, so the implicit false
                // that collect adds when showArchived is off keeps rows where the field is unset.
                p = ((IBooleanField) f)._eq((Boolean) val);
                if ((field.getFlags() & 0x2000) != 0) {
                    p = p._or(f._isNull());
                }
            } else if (f instanceof INumericField) {
                // A Number is compared directly. A String is tokenized and each token parsed with
                // numberFormat into an IN list, and one unparsable token fails the query with a
                // TeamRepositoryException. Any other value type leaves p null.
                if (val instanceof Number) {
                    p = ((INumericField) f)._eq((Number) val);
                } else if (val instanceof String) {
                    String[] vals = Util.tokenize((String) val);
                    if (vals == null) {
                        return false;
                    }

                    if (vals.length == 0) {
                        return false;
                    }
                    
                    List<Number> numVals = new ArrayList<Number>(vals.length);
                    for (String v: vals) {
                        try {
                            numVals.add(numberFormat.parse(v));
                        } catch (ParseException ex) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.9"), val)); //$NON-NLS-1$
                        }
                    }
                    p = ((INumericField) f)._in(numVals.toArray(new Number[numVals.size()]));
                }
            } else if (f instanceof IUUIDField) {
                List<String> vals = null;
                int flags = field.getFlags();
                // UUID parameters go through variable resolution for these flags; other UUID
                // values are only tokenized.
                if((flags & 8) != 0 ||
                        (flags & 0x4000) != 0 ||
                        (flags & 0x8000) != 0 ||
                        (flags & 0x10000) != 0 ||
                        (flags & 0x20000) != 0) {
                    vals = resolveVariablesAndExpand(field, (String) val);
                } else {
                    vals = Arrays.asList(Util.tokenize((String) val));
                }
                
                if (vals == null) {
                    return false;
                }
                
                if (vals.isEmpty()) {
                    return false;
                }
                
                List<UUID> uuidVals = new ArrayList<UUID>(vals.size());
                boolean containsNull = false;
                for (String v: vals) {
                    if (isNull(v, true)) {
                        containsNull = true;
                    } else {
                        // A token that UUID.valueOf rejects counts as a null marker instead of
                        // failing, so an unparsable id adds an IS NULL alternative.
                        try {
                            uuidVals.add(UUID.valueOf(v));
                        } catch (Exception ex) {
                            containsNull = true;
                        }
                    }
                }
                if (uuidVals.isEmpty()) {
                    if (!containsNull) {
                        return false;
                    }
                    p = f._isNull();
                } else {
                    p = Util.inUUIDList((IUUIDField) f, uuidVals);
                    if (containsNull) {
                        p = p._or(f._isNull());
                    }
                }
            } else if (f instanceof IDateTimeField) {
                // Date-time and enum values are cast directly, so the parameter value must already
                // be a Timestamp or an Integer.
                p = ((IDateTimeField) f)._eq((Timestamp) val);
            } else if (f instanceof IEnumField) {
                p = ((IEnumField) f)._eq((Integer) val);
            } else {
                throw new IllegalStateException();
            }
            // A field that produced no predicate, such as one with no tags, is left out instead of
            // being ANDed in.
            if (p != null) {
                if (predicate == null) {
                    predicate = p;
                } else {
                    predicate = predicate._and(p);
                }
            }
            index++;
        }
        parameters[0] = predicate;
        return true;
    }
    
    /**
     * SQL form of the parameters: for each field, collects expression tails such as IN (...), LIKE
     * ... or IS NULL, prefixes each with alias.column, ORs them in parentheses when there are
     * several and ANDs the group onto buffer. When prepared, every value enters queryValues in the
     * order its ? is written. Returns false when a string or UUID value resolves to nothing, which
     * makes getQueryString return null.
     */
    private boolean appendParameters(List<IFieldDescriptor> fields, List<Object> paramVals, StringBuffer buffer, List<Object> queryValues, Map<Object, Object> context, boolean prepared) throws TeamRepositoryException {
        if (fields == null) {
            return true;
        }
        // Tag patterns use |tag| delimiters on remote tables and {tag} delimiters otherwise; this
        // choice is passed to tags().
        boolean raw = getTableDescriptor().getProviderKind().equals(ProviderKind.REMOTE);
        int index = 0;
        for (IFieldDescriptor field: fields) {
            List<String> expr = new LinkedList<String>();
            Object val = paramVals.get(index);
            FieldKind fieldKind = field.getFieldKind();
            if (fieldKind.equals(FieldKind.STRING) || fieldKind.equals(FieldKind.UUID)) {
                int flags = field.getFlags();
                if ((flags & 0x20) != 0) {
                    String[] tags = tags((String) val, raw);
                    if (tags != null) {
                        for (String t: tags) {
                            String e = " LIKE "; //$NON-NLS-1$
                            if (prepared) {
                                e = e + '?';
                                queryValues.add(t);
                            } else {
                                e = e + getQuotedString(t);
                            }
                            expr.add(e);
                        }
                    }
                } else {
                    List<String> vals = null;
                    // Both the string and the UUID resolution flags are tested here, because one
                    // branch serves both field kinds.
                    if ((flags & 8) != 0 ||
                            (flags & 0x200000) != 0 ||
                            (flags & 0x80) != 0 ||
                            (flags & 0x4000) != 0 ||
                            (flags & 0x100) != 0 ||
                            (flags & 0x8000) != 0 ||
                            (flags & 0x200) != 0 ||
                            (flags & 0x400) != 0 ||
                            (flags & 0x10000) != 0 ||
                            (flags & 0x800) != 0 ||
                            (flags & 0x1000) != 0 ||
                            (flags & 0x20000) != 0) {
                        vals = resolveVariablesAndExpand(field, (String) val);
                    } else {
                        vals = Arrays.asList(Util.tokenize((String) val));
                    }
                    
                    if (vals == null) {
                        return false;
                    }
                    if (vals.isEmpty()) {
                        return false;
                    }
                    
                    // Padding applies only to UUID fields or fields with flag 0x800000, on remote
                    // tables whose vendor matches ORACLE_VENDOR; each value is padded with spaces
                    // to 40 characters before it is bound or quoted.
                    boolean pad = (fieldKind.equals(FieldKind.UUID) || (flags & 0x800000) != 0) &&
                                    ORACLE_VENDOR.equalsIgnoreCase(dataWarehouseService.getDbVendor()) &&
                                    getTableDescriptor().getProviderKind().equals(ProviderKind.REMOTE);
                    
                    StringBuffer e = new StringBuffer();
                    boolean first = true;
                    boolean containsNull = false;
                    for (String v: vals) {
                        // live is false here, so only the {Null} markers count as null; info not
                        // available stays an ordinary value.
                        if (isNull(v, false)) {
                            containsNull = true;
                        } else {
                            if (pad){
                                v = AbstractSnapshotService.padString(v, 40L, ' ');
                            }
                            if (first) {
                                first = false;
                            } else {
                                e.append(", ");
                            }
                            
                            if (prepared) {
                                e.append('?');
                                queryValues.add(v);
                            } else {
                                e.append(getQuotedString(v));
                            }
                        }
                    }
                    // The IN list is skipped when every value was a null marker. Example: values a
                    // and {Null} on column T0.C end up as (T0.C IN ('a') OR T0.C IS NULL) once the
                    // loop below assembles them.
                    if (e.length() > 0) {
                        expr.add(new StringBuilder(" IN (").append(e.toString()).append(")").toString()); //$NON-NLS-1$//$NON-NLS-2$
                    }
                    if (containsNull) {
                        expr.add(" IS NULL"); //$NON-NLS-1$
                    }
                }
            } else if (fieldKind.equals(FieldKind.BOOLEAN) || fieldKind.equals(FieldKind.INTEGER) || fieldKind.equals(FieldKind.LONG) || fieldKind.equals(FieldKind.DOUBLE) || fieldKind.equals(FieldKind.FLOAT) || fieldKind.equals(FieldKind.BIGDECIMAL) || fieldKind.equals(FieldKind.ENUM) || fieldKind.equals(FieldKind.TIMESTAMP)) {
                // Scalar kinds get a single equality. The literal form writes booleans as 1 or 0,
                // quotes strings, uses the provider's timestamp literal, and appends numbers
                // through their string form, so 42 becomes = 42.
                String e = " = "; //$NON-NLS-1$
                if (prepared) {
                    e = e + '?';
                    queryValues.add(val);
                } else {
                    if (val instanceof Boolean) {
                        val = ((Boolean) val).booleanValue() ? '1' : '0';
                    } else if (val instanceof String) {
                        val = getQuotedString((String) val);
                    } else if (val instanceof Timestamp) {
                        val = dataWarehouseService.getTimestampLiteral(getTableDescriptor().getProviderKind().equals(ProviderKind.LOCAL) ? ProviderType.local : ProviderType.remote, (Timestamp) val);
                    }
                    e = e + val;
                }
                expr.add(e);
            } else {
                throw new IllegalStateException();
            }
            
            // A field whose expressions all came out empty, for instance tags that produced none,
            // adds nothing to the WHERE text.
            if (!expr.isEmpty()) {
                if (buffer.length() > 0) {
                    buffer.append(" AND ");
                }
                if (expr.size() > 1) {
                    buffer.append("(");
                }
                
                boolean first = true;
                String qualifiedName = getQualifiedName(field, context);
                for (String e: expr) {
                    if (first) {
                        first = false;
                    } else {
                        buffer.append(" OR ");
                    }
                    buffer.append(qualifiedName);
                    buffer.append(e);
                }
                
                if (expr.size() > 1) {
                    buffer.append(")");
                }
            }
            index++;
        }
        return true;
    }
    
    /**
     * Turns the filter tree into one repository predicate, or null when nothing constrains the
     * rows. Logical nodes combine the non-null results of their operands with and or or;
     * relational nodes look up their field in filterFields, whose keys are lowercase qualified
     * names, and throw when it is absent. A null filter matches neither branch and yields null.
     */
    private IPredicate appendFilter(FilterDTO filter, Map<String, IFieldDescriptor> filterFields, IDataQuery query, Map<IFieldDescriptor, IField> map) throws TeamRepositoryException {
        IPredicate predicate = null;
        if (filter instanceof LogicalOperatorDTO) {
            LogicalOperatorDTO logical = (LogicalOperatorDTO) filter;
            // Operands that yield null drop out, so an or with one empty operand reduces to the
            // other operand instead of matching everything.
            for (Object o: logical.getOperands()) {
                IPredicate p = appendFilter((FilterDTO) o, filterFields, query, map);
                if (p == null) {
                    continue;
                }
                if (predicate == null) {
                    predicate = p;
                } else {
                    String operator = logical.getOperator();
                    if (operator.equals("and")) { //$NON-NLS-1$
                        predicate = predicate._and(p);
                    } else if (operator.equals("or")) { //$NON-NLS-1$
                        predicate = predicate._or(p);
                    } else {
                        throw new IllegalStateException();
                    }
                }
            }
        } else if (filter instanceof RelationalOperatorDTO) {
            RelationalOperatorDTO relational = (RelationalOperatorDTO) filter;
            IFieldDescriptor field = filterFields.get(relational.getField());
            if (field == null) {
                throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.1"), relational.getField())); //$NON-NLS-1$
            }
            IField f = map.get(field);
            List<Object> objects = relational.getValues();
            String operator = relational.getOperator();
            
            FieldKind fieldKind = field.getFieldKind();
            if (f instanceof IStringField) {
                int flags = field.getFlags();
                String strVal = null;
                List<String> strVals = new ArrayList<String>(objects.size());
                boolean containsNull = false;
                
                for (Object o: objects) {
                    strVal = null;
                    String val = (String) o;
                    // An identifier names a filter parameter: an unset parameter skips this value,
                    // and a set one must be a string or the filter is rejected.
                    if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof String) {
                            val = (String) paramVal;
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    }
                    
                    String[] vals;
                    if ((flags & 0x20) != 0) {
                        vals = tags(val, true);
                    } else {
                        vals = Util.tokenize(val);
                    }
                    // A value that tokenizes to nothing makes this whole relational node return
                    // null, so it adds no constraint.
                    if (vals == null) {
                        return null;
                    }
                    for (String v: vals) {
                        // For these flags each token is resolved and expanded, and null markers
                        // among the results, including info not available, become an IS NULL
                        // alternative instead of values.
                        if (
                                (flags & 0x200000) != 0 ||
                                (flags & 0x80) != 0 ||
                                (flags & 0x100) != 0 ||
                                (flags & 0x200) != 0 ||
                                (flags & 0x400) != 0 ||
                                (flags & 0x800) != 0 ||
                                (flags & 0x1000) != 0) {
                            List<String> resolved = resolveVariablesAndExpand(field, v);
                            for(String str : resolved){
                                if (isNull(str, true)) {
                                    containsNull = true;
                                } else {
                                    strVal = str;
                                    strVals.add(strVal);
                                }
                            }
                        } else {
                            if (isNull(v, true)) {
                                containsNull = true;
                            } else {
                                strVal = v;
                                strVals.add(strVal);
                            }
                        }
                    }
                }
                
                // Only in and not in accept several values; strVal keeps the last non-null value
                // for the single-value operators below.
                if (!operator.equals("in") && !operator.equals("not in") && strVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                // For =, null markers alone give IS NULL, a real value mixed with a null marker is
                // rejected, and flag 0x20 compares with LIKE on the tag pattern instead of
                // equality.
                if (operator.equals("=")) { //$NON-NLS-1$
                    if (strVal == null) {
                        if (containsNull) {
                            predicate = f._isNull();
                        }
                    } else {
                        if (containsNull) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                        } else {
                            if ((flags & 0x20) != 0) {
                                predicate = ((IStringField) f)._like(strVal);
                            } else {
                                predicate = ((IStringField) f)._eq(strVal);
                            }
                        }
                    }
                } else if (operator.equals("!=") || operator.equals("<>")) { //$NON-NLS-1$ //$NON-NLS-2$
                    // != and <> mirror = with negation: NOT IS NULL for null markers, NOT LIKE for
                    // tag fields, or not-equal otherwise.
                    if (strVal == null) {
                        if (containsNull) {
                            predicate = f._isNull()._not();
                        }
                    } else {
                        if (containsNull) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                        } else {
                            if ((flags & 0x20) != 0) {
                                predicate = ((IStringField) f)._like(strVal)._not();
                            } else {
                                predicate = ((IStringField) f)._notEq(strVal);
                            }
                        }
                    }
                } else if (operator.equals("in")) { //$NON-NLS-1$
                    // in with only null markers gives IS NULL; otherwise tag fields OR one LIKE
                    // per tag and other fields use an IN list, each ORed with IS NULL when a null
                    // marker was present.
                    if (strVals.isEmpty()) {
                        if (containsNull) {
                            predicate = f._isNull();
                        }
                    } else {
                        if ((flags & 0x20) != 0) {
                            IPredicate p = null;
                            for (String t: strVals) {
                                if (p == null) {
                                    p = ((IStringField) f)._like(t);
                                } else {
                                    p = p._or(((IStringField) f)._like(t));
                                }
                            }
                            predicate = p;
                            if (containsNull) {
                                predicate = predicate._or(f._isNull());
                            }
                        } else {
                            predicate = Util.inStringList((IStringField) f, strVals);
                            if (containsNull) {
                                predicate = predicate._or(f._isNull());
                            }
                        }
                    }
                } else if (operator.equals("not in")) { //$NON-NLS-1$
                    // not in negates the same construction and, when a null marker was present,
                    // also requires the field to be non-null, so not in (a, {Null}) keeps rows
                    // that are neither a nor null.
                    if (strVals.isEmpty()) {
                        if (containsNull) {
                            predicate = f._isNull()._not();
                        }
                    } else {
                        if ((flags & 0x20) != 0) {
                            IPredicate p = null;
                            for (String t: strVals) {
                                if (p == null) {
                                    p = ((IStringField) f)._like(t);
                                } else {
                                    p = p._or(((IStringField) f)._like(t));
                                }
                            }
                            predicate = p._not();
                            if (containsNull) {
                                predicate = predicate._and(f._isNull()._not());
                            }
                        } else {
                            predicate = Util.inStringList((IStringField) f, strVals)._not();
                            if (containsNull) {
                                predicate = predicate._and(f._isNull()._not());
                            }
                        }
                    }
                } else if (operator.equals("like")) { //$NON-NLS-1$
                    // like and not like take a single pattern exactly as written; null markers are
                    // handled as for = and !=.
                    if (strVal == null) {
                        if (containsNull) {
                            predicate = f._isNull();
                        }
                    } else {
                        if (containsNull) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                        } else {
                            predicate = ((IStringField) f)._like(strVal);
                        }
                    }
                } else if (operator.equals("not like")) { //$NON-NLS-1$
                    if (strVal == null) {
                        if (containsNull) {
                            predicate = f._isNull()._not();
                        }
                    } else {
                        if (containsNull) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                        } else {
                            predicate = ((IStringField) f)._like(strVal)._not();
                        }
                    }
                } else {
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.2"), operator)); //$NON-NLS-1$
                }
            } else if (f instanceof IBooleanField) {
                // Boolean filter values are true or false literals or Boolean parameters, and any
                // other token is rejected. Unset parameters are skipped; when the last value is an
                // unset parameter the node adds no constraint.
                Boolean boolVal = null;
                List<Boolean> boolVals = new ArrayList<Boolean>(objects.size());
                for (Object o: objects) {
                    boolVal = null;
                    String val = (String) o;
                    if (Filter.Tokenizer.isBoolean(val)) {
                        boolVal = new Boolean(val);
                    } else if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof Boolean) {
                            boolVal = (Boolean) paramVal;
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    } else {
                        throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                    }

                    boolVals.add(boolVal);
                }
                
                if (!operator.equals("in") && !operator.equals("not in") && boolVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                if (boolVal == null) {
                    return null;
                }
                
                if (operator.equals("=")) { //$NON-NLS-1$
                    predicate = ((IBooleanField) f)._eq(boolVal);
                } else if (operator.equals("!=") || operator.equals("<>")) { //$NON-NLS-1$ //$NON-NLS-2$
                    // != is expressed as equality with the opposite boolean; only =, != and <> are
                    // accepted.
                    predicate = ((IBooleanField) f)._eq(!boolVal);
                } else {
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.4"), operator)); //$NON-NLS-1$
                }
            } else if (f instanceof INumericField) {
                // Literal numbers are parsed according to the field kind and parameters must
                // already be Number instances; a parse failure is reported with the offending
                // text.
                Number numVal = null;
                List<Number> numVals = new ArrayList<Number>(objects.size());
                for (Object o: objects) {
                    numVal = null;
                    String val = (String) o;
                    if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof Number) {
                            numVal = (Number) paramVal;
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    } else {
                        try {
                            // The field kind picks the parser, so 3.5 on an INTEGER field fails
                            // with the invalid-number message rather than being rounded.
                            if (fieldKind.equals(FieldKind.INTEGER)) {
                                numVal = new Integer(Integer.parseInt(val));
                            } else if (fieldKind.equals(FieldKind.LONG)) {
                                numVal = new Long(Long.parseLong(val));
                            } else if (fieldKind.equals(FieldKind.FLOAT)) {
                                numVal = new Float(Float.parseFloat(val));
                            } else if (fieldKind.equals(FieldKind.DOUBLE)) {
                                numVal = new Double(Double.parseDouble(val));
                            } else if (fieldKind.equals(FieldKind.BIGDECIMAL)) {
                                numVal = new BigDecimal(val);
                            } else if (fieldKind.equals(FieldKind.STRING)) {
                                String[] vals = Util.tokenize(val);
                                if (vals != null) {
                                    if (vals.length == 1) {
                                        numVal = numberFormat.parse(vals[0]);
                                    }
                                }
                            } else {
                                throw new IllegalStateException();
                            }
                        } catch (NumberFormatException ex) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.9"), val)); //$NON-NLS-1$
                        } catch (ParseException ex) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.9"), val)); //$NON-NLS-1$
                        }
                    }
                    if (numVal != null) {
                        numVals.add(numVal);
                    }
                }

                if (!operator.equals("in") && !operator.equals("not in") && numVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                // numVal holds the value read from the last object; when that was an unset
                // parameter the node adds no constraint.
                if (numVal == null) {
                    return null;
                }
                
                // Numeric fields support the six comparisons plus in and not in; not in is the
                // negation of the IN predicate.
                if (operator.equals("=")) { //$NON-NLS-1$
                    predicate = ((INumericField) f)._eq(numVal);
                } else if (operator.equals("!=") || operator.equals("<>")) { //$NON-NLS-1$ //$NON-NLS-2$
                    predicate = ((INumericField) f)._notEq(numVal);
                } else if (operator.equals("<")) { //$NON-NLS-1$
                    predicate = ((INumericField) f)._lt(numVal);
                } else if (operator.equals(">")) { //$NON-NLS-1$
                    predicate = ((INumericField) f)._gt(numVal);
                } else if (operator.equals("<=")) { //$NON-NLS-1$
                    predicate = ((INumericField) f)._ltOrEq(numVal);
                } else if (operator.equals(">=")) { //$NON-NLS-1$
                    predicate = ((INumericField) f)._gtOrEq(numVal);
                } else if (operator.equals("in")) { //$NON-NLS-1$
                    predicate = ((INumericField) f)._in(numVals.toArray(new Number[numVals.size()]));
                } else if (operator.equals("not in")) { //$NON-NLS-1$
                    predicate = ((INumericField) f)._in(numVals.toArray(new Number[numVals.size()]))._not();
                } else {
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.3"), operator)); //$NON-NLS-1$
                }
            } else if (f instanceof IUUIDField) {
                // UUID filter values follow the string rules: identifiers resolve to string
                // parameters, flagged fields are resolved and expanded, and null markers and
                // unparsable ids become an IS NULL alternative.
                UUID uuidVal = null;
                List<UUID> uuidVals = new ArrayList<UUID>(objects.size());
                boolean containsNull = false;
                
                for (Object o: objects) {
                    uuidVal = null;
                    String val = (String) o;
                    if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof String) {
                            val = (String) paramVal;
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    }
                    
                    int flags = field.getFlags();
                    String[] vals = Util.tokenize(val);
                    if (vals == null) {
                        return null;
                    }
                    for (String v: vals) {
                        if ((flags & 8) != 0 ||
                            (flags & 0x4000) != 0 ||
                            (flags & 0x8000) != 0 ||
                            (flags & 0x10000) != 0 ||
                            (flags & 0x20000) != 0) {
                            List<String> resolved = resolveVariablesAndExpand(field, v);
                            for (String str : resolved) {
                                if (isNull(str, true)) {
                                    containsNull = true;
                                } else {
                                    try {
                                        uuidVal = UUID.valueOf(str);
                                        uuidVals.add(uuidVal);
                                    } catch (Exception ex) {
                                        containsNull = true;
                                    }
                                }
                            }
                        } else {
                            if (isNull(v, true)) {
                                containsNull = true;
                            } else {
                                try {
                                    uuidVal = UUID.valueOf(v);
                                    uuidVals.add(uuidVal);
                                } catch (Exception ex) {
                                    containsNull = true;
                                }
                            }
                        }
                    }
                }
                
                if (!operator.equals("in") && !operator.equals("not in") && uuidVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                // = and != behave as for strings: null markers alone give IS NULL or its negation,
                // and a value mixed with a null marker is rejected.
                if (operator.equals("=")) { //$NON-NLS-1$
                    if (uuidVal == null) {
                        if (containsNull) {
                            predicate = f._isNull();
                        }
                    } else {
                        if (containsNull) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                        } else {
                            predicate = ((IUUIDField) f)._eq(uuidVal);
                        }
                    }
                } else if (operator.equals("!=") || operator.equals("<>")) { //$NON-NLS-1$ //$NON-NLS-2$
                    if (uuidVal == null) {
                        if (containsNull) {
                            predicate = f._isNull()._not();
                        }
                    } else {
                        if (containsNull) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                        } else {
                            predicate = ((IUUIDField) f)._eq(uuidVal)._not();
                        }
                    }
                } else if (operator.equals("in")) { //$NON-NLS-1$
                    if (uuidVals.isEmpty()) {
                        if (containsNull) {
                            predicate = f._isNull();
                        }
                    } else {
                        predicate = Util.inUUIDList((IUUIDField) f, uuidVals);
                        if (containsNull) {
                            predicate = predicate._or(f._isNull());
                        }
                    }
                } else if (operator.equals("not in")) { //$NON-NLS-1$
                    if (uuidVals.isEmpty()) {
                        if (containsNull) {
                            predicate = f._isNull()._not();
                        }
                    } else {
                        predicate = Util.inUUIDList((IUUIDField) f, uuidVals)._not();
                        if (containsNull) {
                            predicate = predicate._and(f._isNull()._not());
                        }
                    }
                } else {
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.5"), operator)); //$NON-NLS-1$
                }
            } else if (f instanceof IDateTimeField) {
                // Date-time values come from Date parameters or from literals parsed by
                // Timestamp.valueOf after trimming, which expects the form yyyy-[m]m-[d]d
                // hh:mm:ss[.f...] and throws IllegalArgumentException otherwise.
                Timestamp timeVal = null;
                List<Timestamp> timeVals = new ArrayList<Timestamp>(objects.size());
                for (Object o: objects) {
                    timeVal = null;
                    String val = (String) o;
                    if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof Date) {
                            timeVal = new Timestamp(((Date) paramVal).getTime());
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    } else {
                        timeVal = Timestamp.valueOf(Util.trim(val));
                    }
                    if (timeVal != null) {
                        timeVals.add(timeVal);
                    }
                }
                
                if (!operator.equals("in") && !operator.equals("not in") && timeVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                if (timeVal == null) {
                    return null;
                }
                
                if (operator.equals("=")) { //$NON-NLS-1$
                    predicate = ((IDateTimeField) f)._eq(timeVal);
                } else if (operator.equals("!=") || operator.equals("<>")) { //$NON-NLS-1$ //$NON-NLS-2$
                    predicate = ((IDateTimeField) f)._notEq(timeVal);
                } else if (operator.equals("<")) { //$NON-NLS-1$
                    predicate = ((IDateTimeField) f)._lt(timeVal);
                } else if (operator.equals(">")) { //$NON-NLS-1$
                    predicate = ((IDateTimeField) f)._gt(timeVal);
                } else if (operator.equals("<=")) { //$NON-NLS-1$
                    predicate = ((IDateTimeField) f)._ltOrEq(timeVal);
                } else if (operator.equals(">=")) { //$NON-NLS-1$
                    predicate = ((IDateTimeField) f)._gtOrEq(timeVal);
                } else if (operator.equals("in")) { //$NON-NLS-1$
                    predicate = ((IDateTimeField) f)._in(timeVals.toArray(new Timestamp[timeVals.size()]));
                } else if (operator.equals("not in")) { //$NON-NLS-1$
                    predicate = ((IDateTimeField) f)._in(timeVals.toArray(new Timestamp[timeVals.size()]))._not();
                } else {
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.6"), operator)); //$NON-NLS-1$
                }
            } else if (f instanceof IEnumField) {
                // Enum filter values are integers, either Integer parameters or literals parsed
                // with Integer.valueOf; only =, != and <> are supported, with != as the negated
                // equality.
                Integer enumVal = null;
                List<Integer> enumVals = new ArrayList<Integer>(objects.size());
                for (Object o: objects) {
                    enumVal = null;
                    String val = (String) o;
                    if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof Integer) {
                            enumVal = (Integer) paramVal;
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    } else {
                        enumVal = Integer.valueOf(val);
                    }
                    
                    if (enumVal != null) {
                        enumVals.add(enumVal);
                    }
                }
                
                if (!operator.equals("in") && !operator.equals("not in") && enumVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                if (enumVal == null) {
                    return null;
                }
                
                if (operator.equals("=")) { //$NON-NLS-1$
                    predicate = ((IEnumField) f)._eq(enumVal);
                } else if (operator.equals("!=") || operator.equals("<>")) { //$NON-NLS-1$ //$NON-NLS-2$
                    predicate = ((IEnumField) f)._eq(enumVal)._not();
                } else {
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.7"), operator)); //$NON-NLS-1$
                }
            } else {
                throw new IllegalStateException();
            }
        }
        return predicate;
    }
    
    /**
     * SQL form of the filter; returns false when the node contributes nothing. Logical nodes
     * render each operand into its own buffer and join only operands that returned true, so a
     * skipped operand leaves no dangling AND or OR. The parentheses are written before that check,
     * but callers discard the buffer on false, so they never reach the query. When prepared,
     * relational values enter queryValues in text order.
     */
    private boolean appendFilter(FilterDTO filter, Map<String, IFieldDescriptor> filterFields, StringBuffer buffer, List<Object> queryValues, Map<Object, Object> context, boolean prepared) throws TeamRepositoryException {
        
        if (filter instanceof LogicalOperatorDTO) {
            LogicalOperatorDTO logical = (LogicalOperatorDTO) filter;
            buffer.append("(");
            boolean first = true;
            for (Object o: logical.getOperands()) {
                StringBuffer subBuffer = new StringBuffer();
                if (!appendFilter((FilterDTO) o, filterFields, subBuffer, queryValues, context, prepared)) {
                    continue;
                }
                String operator = logical.getOperator();
                if (first) {
                    first = false;
                } else if (operator.equals("and")) { //$NON-NLS-1$
                    buffer.append(" AND ");
                } else if (operator.equals("or")) { //$NON-NLS-1$
                    buffer.append(" OR ");
                } else {
                    throw new IllegalStateException();
                }
                buffer.append(subBuffer);
            }
            buffer.append(")");
            if (first) {
                return false;
            }
        } else if (filter instanceof RelationalOperatorDTO) {
            RelationalOperatorDTO relational = (RelationalOperatorDTO) filter;
            IFieldDescriptor field = filterFields.get(relational.getField());
            if (field == null) {
                throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.1"), relational.getField())); //$NON-NLS-1$
            }
            List<String> expr = new LinkedList<String>();
            String junction = " OR "; //$NON-NLS-1$
            List<Object> objects = relational.getValues();
            String operator = relational.getOperator();
            // != becomes <> so the operator can be upper-cased straight into the SQL: like becomes
            // LIKE and not in becomes NOT IN.
            if (operator.equals("!=")) { //$NON-NLS-1$
                operator = "<>"; //$NON-NLS-1$
            }
            FieldKind fieldKind = field.getFieldKind();
            if (fieldKind.equals(FieldKind.STRING) || fieldKind.equals(FieldKind.UUID)) {
                int flags = field.getFlags();
                boolean raw = getTableDescriptor().getProviderKind().equals(ProviderKind.REMOTE);
                String strVal = null;
                List<String> strVals = new ArrayList<String>(objects.size());
                boolean containsNull = false;
                boolean pad = (fieldKind.equals(FieldKind.UUID) || (flags & 0x800000) != 0) &&
                                ORACLE_VENDOR.equalsIgnoreCase(dataWarehouseService.getDbVendor()) &&
                                getTableDescriptor().getProviderKind().equals(ProviderKind.REMOTE);
                                
                
                for (Object o: objects) {
                    String val = (String) o;
                    if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof String) {
                            val = (String) paramVal;
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    }
                    
                    String[] vals;
                    if ((flags & 0x20) != 0) {
                        // tags() uses |tag| delimiters on remote tables and {tag} delimiters
                        // elsewhere.
                        vals = tags(val, raw);
                    } else {
                        vals = Util.tokenize(val);
                    }
                    // Unlike the repository path, a value that tokenizes to nothing is skipped
                    // here instead of discarding the whole node.
                    if (vals == null) {
                        continue;
                    }
                    for (String v: vals) {
                        if ((flags & 0x200000) != 0 ||
                            (flags & 0x80) != 0 ||
                            (flags & 0x4000) != 0 ||
                            (flags & 0x100) != 0 ||
                            (flags & 0x8000) != 0 ||
                            (flags & 0x200) != 0 ||
                            (flags & 0x400) != 0 ||
                            (flags & 0x10000) != 0 ||
                            (flags & 0x800) != 0 ||
                            (flags & 0x1000) != 0 ||
                            (flags & 0x20000) != 0) {
                            List<String> resolved = resolveVariablesAndExpand(field, v);
                            for(String str : resolved){
                                // live is false, so only {Null} markers count as null in SQL
                                // filters.
                                if (isNull(str, false)) {
                                    containsNull = true;
                                } else {
                                    strVal = str;
                                    strVals.add(strVal);
                                }
                            }
                        } else {
                            if (isNull(v, false)) {
                                containsNull = true;
                            } else {
                                strVal = v;
                                strVals.add(strVal);
                            }
                        }
                    }
                }
                
                if (!operator.equals("in") && !operator.equals("not in") && strVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                if (operator.equals("in") || operator.equals("not in")) { //$NON-NLS-1$ //$NON-NLS-2$
                    // "not in" negates the terms (NOT LIKE, ANDed) and keeps rows with null out, as the repository path does.
                    boolean notIn = operator.equals("not in"); //$NON-NLS-1$
                    if (notIn) {
                        junction = " AND "; //$NON-NLS-1$
                    }
                    if (strVals.isEmpty()) {
                        if (containsNull) {
                            expr.add(notIn ? " IS NOT NULL" : " IS NULL"); //$NON-NLS-1$ //$NON-NLS-2$
                        } else {
                            return false;
                        }
                    } else if ((flags & 0x20) != 0) {
                        for (String t: strVals) {
                            String e = notIn ? " NOT LIKE " : " LIKE "; //$NON-NLS-1$ //$NON-NLS-2$
                            if (prepared) {
                                e = e + '?';
                                queryValues.add(t);
                            } else {
                                e = e + getQuotedString(t);
                            }
                            expr.add(e);
                        }
                        if (containsNull && !notIn) {
                            expr.add(" IS NULL"); //$NON-NLS-1$
                        }
                    } else {
                        StringBuffer e = new StringBuffer();
                        e.append(' ');
                        e.append(operator.toUpperCase(Locale.ENGLISH));
                        e.append(" ("); //$NON-NLS-1$
                        boolean first = true;
                        for (String s: strVals) {
                            if (first) {
                                first = false;
                            } else {
                                e.append(", ");
                            }
                            if (pad){
                                s = AbstractSnapshotService.padString(s, 40L, ' ');
                            }
                            if (prepared) {
                                e.append('?');
                                queryValues.add(s);
                            } else {
                                e.append(getQuotedString(s));
                            }
                        }
                        e.append(')');
                        expr.add(e.toString());
                        if (containsNull && !notIn) {
                            expr.add(" IS NULL"); //$NON-NLS-1$
                        }
                    } 
                } else {
                    // Single-value operators write alias.column, the upper-cased operator and one
                    // value, for example T0.C LIKE 'a%'. When only null markers were given or
                    // every parameter was unset, the node is dropped, so = on a null marker adds
                    // no IS NULL here, unlike the repository path.
                    if (strVal == null) {
                        return false;
                    } else {
                        StringBuffer e = new StringBuffer();
                        e.append(' ');
                        e.append(operator.toUpperCase(Locale.ENGLISH));
                        e.append(' ');
                        if (pad){
                            strVal = AbstractSnapshotService.padString(strVal, 40L, ' ');
                        }
                        if (prepared) {
                            e.append('?');
                            queryValues.add(strVal);
                        } else {
                            e.append(getQuotedString(strVal));
                        }
                        expr.add(e.toString());
                    }
                }
            } else if (fieldKind.equals(FieldKind.BOOLEAN)) {
                Boolean boolVal = null;
                List<Boolean> boolVals = new ArrayList<Boolean>(objects.size());
                for (Object o: objects) {
                    boolVal = null;
                    String val = (String) o;
                    if (Filter.Tokenizer.isBoolean(val)) {
                        boolVal = new Boolean(val);
                    } else if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof Boolean) {
                            boolVal = (Boolean) paramVal;
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    } else {
                        throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                    }
                    boolVals.add(boolVal);
                }
                
                if (!operator.equals("in") && !operator.equals("not in") && boolVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                // in and not in with at least one boolean write a list of 1 and 0 literals, or
                // placeholders bound to Boolean values when prepared.
                if ((operator.equals("in") || operator.equals("not in")) && boolVals.size() >= 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    StringBuffer e = new StringBuffer();
                    e.append(' ');
                    e.append(operator.toUpperCase(Locale.ENGLISH));
                    e.append(" ("); //$NON-NLS-1$
                    boolean first = true;
                    for (Boolean b: boolVals) {
                        boolean v = b.booleanValue();
                        if (first) {
                            first = false;
                        } else {
                            e.append(", ");
                        }
                        if (prepared) {
                            e.append('?');
                            queryValues.add(v);
                        } else {
                            e.append(v ? '1' : '0');
                        }
                    }
                    e.append(')');
                    expr.add(e.toString());
                } else {
                    if (boolVal == null) {
                        return false;
                    } else {
                        StringBuffer e = new StringBuffer();
                        e.append(' ');
                        e.append(operator.toUpperCase(Locale.ENGLISH));
                        e.append(' ');
                        if (prepared) {
                            e.append('?');
                            queryValues.add(boolVal);
                        } else {
                            e.append(boolVal.booleanValue() ? '1' : '0');
                        }
                        expr.add(e.toString());
                    }
                }
            } else if (fieldKind.equals(FieldKind.INTEGER) || fieldKind.equals(FieldKind.LONG) || fieldKind.equals(FieldKind.DOUBLE) || fieldKind.equals(FieldKind.FLOAT) || fieldKind.equals(FieldKind.BIGDECIMAL) || fieldKind.equals(FieldKind.ENUM)) {
                Number numVal = null;
                List<Number> numVals = new ArrayList<Number>(objects.size());
                for (Object o: objects) {
                    numVal = null;
                    String val = (String) o;
                    if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof Number) {
                            numVal = (Number) paramVal;
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    } else {
                        try {
                            // ENUM shares the integer parser in this path, so enum columns are
                            // compared as numbers.
                            if (fieldKind.equals(FieldKind.INTEGER) || fieldKind.equals(FieldKind.ENUM)) {
                                numVal = new Integer(Integer.parseInt(val));
                            } else if (fieldKind.equals(FieldKind.LONG)) {
                                numVal = new Long(Long.parseLong(val));
                            } else if (fieldKind.equals(FieldKind.FLOAT)) {
                                numVal = new Float(Float.parseFloat(val));
                            } else if (fieldKind.equals(FieldKind.DOUBLE)) {
                                numVal = new Double(Double.parseDouble(val));
                            } else if (fieldKind.equals(FieldKind.BIGDECIMAL)) {
                                numVal = new BigDecimal(val);
                            } else if (fieldKind.equals(FieldKind.STRING)) {
                                String[] vals = Util.tokenize(val);
                                if (vals != null) {
                                    if (vals.length == 1) {
                                        numVal = numberFormat.parse(vals[0]);
                                    }
                                }
                            } else {
                                throw new IllegalStateException();
                            }
                        } catch (NumberFormatException ex) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.9"), val)); //$NON-NLS-1$
                        } catch (ParseException ex) {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.9"), val)); //$NON-NLS-1$
                        }
                    }
                    if (numVal != null) {
                        numVals.add(numVal);
                    }
                }
                
                if (!operator.equals("in") && !operator.equals("not in") && numVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                // in and not in with at least one number write a list of literals or placeholders,
                // for example NOT IN (1, 2).
                if ((operator.equals("in") || operator.equals("not in")) && numVals.size() >= 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    StringBuffer e = new StringBuffer();
                    e.append(' ');
                    e.append(operator.toUpperCase(Locale.ENGLISH));
                    e.append(" ("); //$NON-NLS-1$
                    boolean first = true;
                    for (Number n: numVals) {
                        if (first) {
                            first = false;
                        } else {
                            e.append(", ");
                        }
                        if (prepared) {
                            e.append('?');
                            queryValues.add(n);
                        } else {
                            e.append(n);
                        }
                    }
                    e.append(')');
                    expr.add(e.toString());
                } else {
                    if (numVal == null) {
                        return false;
                    } else {
                        StringBuffer e = new StringBuffer();
                        e.append(' ');
                        e.append(operator.toUpperCase(Locale.ENGLISH));
                        e.append(' ');
                        if (prepared) {
                            e.append('?');
                            queryValues.add(numVal);
                        } else {
                            e.append(numVal);
                        }
                        expr.add(e.toString());
                    }
                }
            } else if (fieldKind.equals(FieldKind.TIMESTAMP)) {
                Timestamp timeVal = null;
                List<Timestamp> timeVals = new ArrayList<Timestamp>(objects.size());
                for (Object o: objects) {
                    timeVal = null;
                    String val = (String) o;
                    if (Filter.Tokenizer.isIdentifier(val)) {
                        Object paramVal = getFilterParameterValues().get(val);
                        if (paramVal == null) {
                            continue;
                        } else if (paramVal instanceof Date) {
                            timeVal = new Timestamp(((Date) paramVal).getTime());
                        } else {
                            throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.8"), val)); //$NON-NLS-1$
                        }
                    } else {
                        timeVal = Timestamp.valueOf(Util.trim(val));
                    }
                    if (timeVal != null) {
                        timeVals.add(timeVal);
                    }
                }
                
                if (!operator.equals("in") && !operator.equals("not in") && timeVals.size() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    throw new TeamRepositoryException(MessageFormat.format(Messages.getString("ServiceQuery.10"), field.getQualifiedName())); //$NON-NLS-1$
                }
                
                // Timestamps are bound as Timestamp objects when prepared and written as the
                // provider's timestamp literal otherwise.
                if ((operator.equals("in") || operator.equals("not in")) && timeVals.size() >= 1) { //$NON-NLS-1$ //$NON-NLS-2$
                    StringBuffer e = new StringBuffer();
                    e.append(' ');
                    e.append(operator.toUpperCase(Locale.ENGLISH));
                    e.append(" ("); //$NON-NLS-1$
                    boolean first = true;
                    for (Timestamp t: timeVals) {
                        if (first) {
                            first = false;
                        } else {
                            e.append(", ");
                        }
                        if (prepared) {
                            e.append('?');
                            queryValues.add(t);
                        } else {
                            e.append(dataWarehouseService.getTimestampLiteral(getTableDescriptor().getProviderKind().equals(ProviderKind.LOCAL) ? ProviderType.local : ProviderType.remote, t));
                        }
                    }
                    e.append(')');
                    expr.add(e.toString());
                } else {
                    if (timeVal == null) {
                        return false;
                    } else {
                        StringBuffer e = new StringBuffer();
                        e.append(' ');
                        e.append(operator.toUpperCase(Locale.ENGLISH));
                        e.append(' ');
                        if (prepared) {
                            e.append('?');
                            queryValues.add(timeVal);
                        } else {
                            e.append(dataWarehouseService.getTimestampLiteral(getTableDescriptor().getProviderKind().equals(ProviderKind.LOCAL) ? ProviderType.local : ProviderType.remote, timeVal));
                        }
                        expr.add(e.toString());
                    }
                }
            } else {
                throw new IllegalStateException();
            }
            
            // Terms for one field are joined with OR, or with AND for not in, and parenthesized
            // when there are several, e.g. (T0.C NOT LIKE '%|a|%' AND T0.C NOT LIKE '%|b|%').
            if (!expr.isEmpty()) {
                if (expr.size() > 1) {
                    buffer.append("(");
                }
                
                boolean first = true;
                String qualifiedName = getQualifiedName(field, context);
                for (String e: expr) {
                    if (first) {
                        first = false;
                    } else {
                        buffer.append(junction);
                    }
                    buffer.append(qualifiedName);
                    buffer.append(e);
                }
                
                if (expr.size() > 1) {
                    buffer.append(")");
                }
                return true;
            }
        }
        return true;
    }
    
    /**
     * Writes the FROM list, each table followed by its alias from context. A remote view is
     * inlined as a parenthesized subquery built from its select text after the first @, or the
     * whole text when there is no @; other tables use their qualified database name.
     */
    private void appendTables(Set<ITableDescriptor> tables, StringBuffer buffer, Map<Object, Object> context) throws TeamRepositoryException {
        if (tables == null) {
            return;
        }
        
        for (ITableDescriptor table: tables) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            if (table.getProviderKind().equals(ProviderKind.REMOTE) && table instanceof IViewDescriptor) {
                IViewDescriptor view = (IViewDescriptor) table;
                buffer.append('(');
                String select = view.getSelect();
                int index = select.indexOf('@');
                if (index != -1) {
                    select = select.substring(index + 1);
                }
                buffer.append(select);
                buffer.append(')');
            } else {
                buffer.append(table.getQualifiedDbName());
            }
            buffer.append(' ' + getTableId(table, context));
        }
    }
    
    /**
     * Walks a table and, recursively, every referenced table, filling the output collections for
     * the query builders; tables, joinFields, groupByFields and orderByFields may be null to skip
     * that output. index[0] is one counter shared by the whole recursion, pointing into
     * getMainParameterValues; it advances once per parameter field in depth-first visiting order,
     * so parameter values must be listed in that order. A referenced table's special fields only
     * fill slots the current table left empty.
     */
    private void collect(ITableDescriptor table, List<IFieldDescriptor> selectFields, Set<ITableDescriptor> tables, List<IFieldDescriptor> joinFields, List<IFieldDescriptor> parameterFields, Map<String, IFieldDescriptor> filterFields, List<IFieldDescriptor> groupByFields, List<IFieldDescriptor> orderByFields, List<Object> parameterValues, SpecialFields specialFields, int[] index) throws TeamRepositoryException {
        if (tables != null) {
            tables.add(table);
        }
        // The table's declared order fields come first, and the non-aggregated ones are also
        // grouped so they can be sorted on in an aggregated query.
        if (orderByFields != null) {
            orderByFields.addAll(table.getOrderFieldDescriptors());
        }
        if (groupByFields != null) {
            for (IFieldDescriptor field: table.getOrderFieldDescriptors()) {
                if (field.getAggregationKind() == AggregationKind.NONE) {
                    groupByFields.add(field);
                }
            }
        }
        
        // The TIME table of COMMON_SNAPSHOT is fetched once per visited table; a local table's
        // reference into it becomes the time field when none was found yet.
        ITableDescriptor timeTable = dataWarehouseService.fetchSnapshotDescriptorByName("COMMON_SNAPSHOT").getTableDescriptor("TIME"); //$NON-NLS-1$ //$NON-NLS-2$
        List<IFieldDescriptor> fields = table.getPublicFieldDescriptors();
        DataSetType dataSetType = getDataSetType();
        for (IFieldDescriptor field: fields) {
            ITableDescriptor reference = field.getReference();
            if (reference == null) {
                // Only fields without a reference are checked here: flag 0x10 fills the time
                // field, 0x4000 or 0x80 the project-area field, 0x400000 the classification field
                // and 0x1000000 the data source field, each taking the first match.
                if (specialFields.timeField == null && (field.getFlags() & 0x10) != 0) {
                    specialFields.timeField = field;
                }
                if (specialFields.projectAreaField == null && (((field.getFlags() & 0x4000) != 0) || ((field.getFlags() & 0x80) != 0))) {
                    specialFields.projectAreaField = field;
                }
                if (specialFields.projectAreaClassificationField == null && (field.getFlags() & 0x400000) != 0) {
                    specialFields.projectAreaClassificationField = field;
                }
                if (specialFields.dataSourceField == null && (field.getFlags() & 0x1000000) != 0) {
                    specialFields.dataSourceField = field;
                }
                
                // Each parameter field consumes one slot of the main parameter values. Blank
                // strings, a bare '' and null are dropped, anything else is kept with its field;
                // the slot index advances in every case so later fields stay aligned.
                if(isParameterField(getDataSetType(), field, getParameterFields())) {
                    Object val = getMainParameterValues()[index[0]];
                    if (val != null) {
                        if (val instanceof String) {
                            String str = ((String) val).trim();
                            if (str.length() > 0 && !str.equals("''")) { //$NON-NLS-1$
                                parameterFields.add(field);
                                parameterValues.add(str);
                            }
                        } else {
                            parameterFields.add(field);
                            parameterValues.add(val);
                        }
                    }
                    index[0]++;
                } else if (!showArchived && (field.getFlags() & 0x2000) != 0) {
                    parameterFields.add(field);
                    parameterValues.add(Boolean.valueOf(false));
                }
                
                // Selected fields feed the select list, and when grouping is active every
                // non-aggregated selected field is grouped once. Advanced data sets also register
                // filter fields under their lowercase qualified name, the key appendFilter looks
                // up.
                if (dataSetType == DataSetType.NORMAL || dataSetType == DataSetType.ADVANCED) {
                    if (isSelectedField(field, getSelectedFields())) {
                        selectFields.add(field);
                        if (field.getAggregationKind() == AggregationKind.NONE) {
                            if (groupByFields != null) {
                                if (!groupByFields.contains(field)) {
                                    groupByFields.add(field);
                                }
                            }
                        }
                    }
                    if (dataSetType == DataSetType.ADVANCED && isFilterField(field)) {
                        filterFields.put(field.getQualifiedName().toLowerCase(Locale.ENGLISH), field);
                    }
                } else if (dataSetType == DataSetType.PARAMETER) {
                    // Parameter data sets select exactly their parameter fields; getQueryString
                    // and getDataQuery add DISTINCT so each value appears once.
                    if (isParameterField(getDataSetType(), field, getParameterFields())) {
                        selectFields.add(field);
                    }
                } else {
                    throw new IllegalStateException();
                }
            } else {
                if (specialFields.timeField == null && table.getProviderKind().equals(ProviderKind.LOCAL) && timeTable != null && reference.getQualifiedDbName().equals(timeTable.getQualifiedDbName())) {
                    specialFields.timeField = field;
                }
                
                // A referenced table is collected into fresh collections, sharing only the
                // parameter index, so its results can be merged or discarded as a whole.
                List<IFieldDescriptor> subSelectFields = new ArrayList<IFieldDescriptor>();
                Set<ITableDescriptor> subTables = new HashSet<ITableDescriptor>();
                List<IFieldDescriptor> subJoinFields = new ArrayList<IFieldDescriptor>();
                List<IFieldDescriptor> subParameterFields = new ArrayList<IFieldDescriptor>();
                Map<String, IFieldDescriptor> subFilterFields = new HashMap<String, IFieldDescriptor>();
                List<IFieldDescriptor> subGroupByFields = groupByFields != null ? new ArrayList<IFieldDescriptor>() : null;
                List<IFieldDescriptor> subOrderByFields = orderByFields != null ? new ArrayList<IFieldDescriptor>() : null;
                List<Object> subParameterValues = new ArrayList<Object>();
                SpecialFields subSpecialFields = new SpecialFields();
                collect(reference, subSelectFields, subTables, subJoinFields, subParameterFields, subFilterFields, subGroupByFields, subOrderByFields, subParameterValues, subSpecialFields, index);
                
                // Special fields already found on this table win: the referenced table's finds are
                // cleared so they neither overwrite these nor count toward keeping the reference
                // below.
                if (specialFields.timeField != null) {
                    subSpecialFields.timeField = null;
                }
                
                if (specialFields.projectAreaField != null) {
                    subSpecialFields.projectAreaField = null;
                }
                
                if (specialFields.projectAreaClassificationField != null) {
                    subSpecialFields.projectAreaClassificationField = null;
                }
                
                if (specialFields.dataSourceField != null) {
                    subSpecialFields.dataSourceField = null;
                }
                
                // A referenced table that contributes nothing is dropped entirely, with no FROM
                // entry and no join. Its parameter slots were still consumed, which keeps the
                // shared index aligned.
                if (subSelectFields.isEmpty() && (subOrderByFields == null || subOrderByFields.isEmpty()) && subParameterFields.isEmpty() && 
                        subFilterFields.isEmpty() && subSpecialFields.timeField == null && subSpecialFields.projectAreaField == null && 
                        subSpecialFields.projectAreaClassificationField == null && subSpecialFields.dataSourceField == null) {
                    continue;
                } 
                
                if (subSpecialFields.timeField != null) {
                    specialFields.timeField = subSpecialFields.timeField;
                }
                if (subSpecialFields.projectAreaField != null) {
                    specialFields.projectAreaField = subSpecialFields.projectAreaField;
                }
                if (subSpecialFields.projectAreaClassificationField != null) {
                    specialFields.projectAreaClassificationField = subSpecialFields.projectAreaClassificationField;
                }
                if (subSpecialFields.dataSourceField != null) {
                    specialFields.dataSourceField = subSpecialFields.dataSourceField;
                }
                selectFields.addAll(subSelectFields);
                if (tables != null) {
                    tables.addAll(subTables);
                }
                // The reference field itself becomes a join condition, followed by the joins found
                // deeper in the referenced table.
                if (joinFields != null) {
                    joinFields.add(field);
                    joinFields.addAll(subJoinFields);
                }
                parameterFields.addAll(subParameterFields);
                filterFields.putAll(subFilterFields);
                if (groupByFields != null) {
                    groupByFields.addAll(subGroupByFields);
                }
                if (orderByFields != null) {
                    orderByFields.addAll(subOrderByFields);
                }
                parameterValues.addAll(subParameterValues);
            }
        }
        
        if (table == getTableDescriptor()) {
            // time order by
            if (specialFields.timeField != null && orderByFields != null && orderByFields.isEmpty()) {
                for (IFieldDescriptor field: selectFields) {
                    if ((field.getFlags() & 0x10) != 0) {
                        orderByFields.add(specialFields.timeField);
                        if (groupByFields != null && !groupByFields.contains(specialFields.timeField)) {
                            groupByFields.add(specialFields.timeField);
                        }
                        break;
                    }
                }
            }
            
            // project area
            if (specialFields.projectAreaField != null || specialFields.projectAreaClassificationField != null) {
                if (table instanceof IItemDescriptor || table instanceof IDataDescriptor) {
                    // ignore
                } else {
                    // For warehouse tables with a project-area or classification field: when no
                    // parameter field carries flag 0x4000, a remote table gets its classification
                    // field restricted to the service's default classification id.
                    boolean foundProjectAreaItemId = false;
                    for(int i = 0; i < parameterFields.size(); i++){
                        IFieldDescriptor field = parameterFields.get(i);
                        if ((field.getFlags() & 0x4000) != 0 || ((field.getFlags() & 0x80) != 0)) {
                            // we found it
                            if ((field.getFlags() & 0x4000) != 0) {
                                foundProjectAreaItemId = true;
                                break;  
                            }
                        }
                    }
                    if(!foundProjectAreaItemId){
                        if (specialFields.projectAreaClassificationField != null && table.getProviderKind().equals(ProviderKind.REMOTE)) {
                            parameterFields.add(specialFields.projectAreaClassificationField);
                            parameterValues.add(Integer.valueOf(dataWarehouseService.getDefaultProjectClassificationId()));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds the repository query for an item table. Descriptors map to query-model fields by
     * position, pairing getPublicFieldDescriptors with getSelection, so both lists must be in the
     * same order. The final predicate is the AND of parameters, filter and time range in that
     * order, each optional. Returns null when parameter values resolve to nothing.
     */
    private IDataQuery getDataQuery() throws TeamRepositoryException {
        IItemDescriptor table = (IItemDescriptor) getTableDescriptor();
        List<IFieldDescriptor> selectFields = new ArrayList<IFieldDescriptor>();
        Set<ITableDescriptor> tables = new HashSet<ITableDescriptor>();
        List<IFieldDescriptor> joinFields = new ArrayList<IFieldDescriptor>();
        List<IFieldDescriptor> parameterFields = new ArrayList<IFieldDescriptor>();
        Map<String, IFieldDescriptor> filterFields = new HashMap<String, IFieldDescriptor>();
        List<IFieldDescriptor> groupByFields = needGroupBy(table) ? new ArrayList<IFieldDescriptor>() : null;
        List<IFieldDescriptor> orderByFields = needOrderBy(table) ? new ArrayList<IFieldDescriptor>() : null;
        List<Object> parameterValues = new ArrayList<Object>();
        SpecialFields specialFields = new SpecialFields();
        collect(table, selectFields, tables, joinFields, parameterFields, filterFields, groupByFields, orderByFields, parameterValues, specialFields, new int[1]);
        
        IItemType itemType = table.getItemType();
        Map<IFieldDescriptor, IField> map = new HashMap<IFieldDescriptor, IField>();
        Iterator<IFieldDescriptor> i = table.getPublicFieldDescriptors().iterator();
        Iterator<IField> j = table.getSelection().iterator();
        while (i.hasNext() && j.hasNext()) {
            map.put(i.next(), j.next());
        }
        
        IDynamicItemQueryModel model = itemType.getQueryModel();
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        if (getDataSetType() == DataSetType.PARAMETER) {
            query.distinct();
        }
        appendFields(selectFields, orderByFields, query, map);
        IPredicate[] parameters = new IPredicate[1];
        if (!appendParameters(parameterFields, parameterValues, query, parameters, map)) {
            return null;
        }
        IPredicate filter = appendFilter(getFilter(), filterFields, query, map);
        IPredicate fromTo = appendFromTo(specialFields.timeField, query, map);
        IPredicate predicate = parameters[0];
        if (filter != null) {
            if (predicate == null) {
                predicate = filter;
            } else {
                predicate = predicate._and(filter);
            }
        }
        if (fromTo != null) {
            if (predicate == null) {
                predicate = fromTo;
            } else {
                predicate = predicate._and(fromTo);
            }
        }
        if (predicate != null) {
            query.filter(predicate);
        }
        appendGroupBy(groupByFields, query, map);
        appendOrderBy(orderByFields, query, map);
        
        return query;
    }
    
    /**
     * Runs the collected SQL against the warehouse over JDBC. size selects the window: positive
     * means up to size rows starting at position, negative means the last -size rows, and zero
     * returns null at once. Results are reused from the persistent cache keyed by snapshot and
     * query hash, and from a concurrent run of the same query through its QueryLock. Record
     * limits, cancellation and slow or large query warnings are checked while rows are read.
     */
    private List<Object[]> getDatawarehouseValues() throws TeamRepositoryException {
        
        final int size = getResultSetSize();
        if (size == 0) {
            return null;
        }
        final int position = getResultSetPosition();
        final String snapshot = getTableDescriptor().getSnapshotName();
        
        List<Object> queryValues = new LinkedList<Object>();
        // Values are bound through a prepared statement only for remote tables whose vendor is not
        // DB2_VENDOR; local tables and that vendor get literal SQL, and queryValues stays empty.
        boolean prepared = !DB2_VENDOR.equalsIgnoreCase(dataWarehouseService.getDbVendor()) && getTableDescriptor().getProviderKind().equals(ProviderKind.REMOTE);
        final String query = getQueryString(queryValues, prepared);
        if (query == null) {
            return null;
        }
        // The key hashes the SQL text together with the bound values, so prepared queries that
        // differ only in their values get different keys.
        final String key = getQueryHash(query, queryValues);
        
        QueryValues values = getCachedQueryValues(snapshot, key);
        // A cached result is reused when it covers the request: for positive sizes it started at
        // the same position and was requested with at least as large a size, so a cached run of 50
        // from position 0 serves a request for 20; for negative sizes its tail was at least as
        // long. The whole cached list is returned, so it can hold more rows than asked.
        if (values != null &&
             ((values.size > 0 && size > 0 && values.size >= size && values.position == position) ||
              (values.size < 0 && size < 0 && values.size <= size))
        ) {
            return values.data;
        }
        
        QueryLock queryLock = null;
        // The lock for this key is fetched or created under the global lock so that all concurrent
        // requests for it share one object.
        synchronized (lock) {    
            queryLock = queryLocks.get(key);
            if (queryLock == null) {
                queryLock = new QueryLock();
                queryLocks.put(key, queryLock);
            }
        }
        
        synchronized (queryLock) {
            
            // Rechecked after acquiring the per-query lock, because a thread that held it may have
            // just finished the same query and stored its rows.
            values = queryLock.values;
            if (values != null &&
                 ((values.size > 0 && size > 0 && values.size >= size && values.position == position) ||
                  (values.size < 0 && size < 0 && values.size <= size))
            ) {
                return values.data;
            }
        
            try {
                ITransactionRunner runner;
                final boolean isLocal;
                if (getTableDescriptor().getProviderKind().equals(ProviderKind.LOCAL)) {
                    runner = dataWarehouseService.getTransactionRunner(ProviderType.local);
                    isLocal = true;
                } else {
                    runner = dataWarehouseService.getTransactionRunner(ProviderType.remote);
                    isLocal = false;
                }
                final boolean yesPrepared = prepared;
                
                List<Object[]> data = (List<Object[]>) runner.read(
    
                    new ITransactionRunner.IRunnable() {
    
                        public Object run(Connection connection) throws TeamRepositoryException {
                            
                            LinkedList<Object[]> data;
                            try {
                                Statement statement = null;
                                PreparedStatement preparedStatement = null;
                                ResultSet resultSet = null;
                                try {
                                    // Limits are read from the report service on each run.
                                    int maximumRecordCount = reportService.getMaximumRecordCount();
                                    int largeRecordCount = reportService.getLargeRecordCount();
                                    int longRunningTime = reportService.getLongRunningTime();
                                    int maximumRunningTime = reportService.getMaximumRunningTime();
                                    
                                    long startTime = System.currentTimeMillis();
                                    
                                    if (yesPrepared) {
                                        preparedStatement = connection.prepareStatement(query);
                                        // A maximum running time of zero or less sets no timeout;
                                        // only the prepared path sets one.
                                        if (maximumRunningTime > 0) {
                                            preparedStatement.setQueryTimeout(maximumRunningTime);
                                        }
                                        // JDBC parameters are 1-based; values bind in list order,
                                        // which matches the order getQueryString wrote the
                                        // placeholders.
                                        int index = 1;
                                        for (Object v: queryValues) {
                                            preparedStatement.setObject(index, v);
                                            index++;
                                        }
                                        resultSet = preparedStatement.executeQuery();
                                    } else {
                                        statement = connection.createStatement();
                                        resultSet = statement.executeQuery(query);
                                    }
                                    
                                    // Elapsed whole seconds cover statement execution only, not
                                    // the row reading below; slow queries are logged only for
                                    // remote tables.
                                    int runningTime = (int) ((System.currentTimeMillis() - startTime) / 1000);  // in seconds
                                    
                                    String queryString = null;
                                    if (!isLocal && runningTime > longRunningTime) {
                                        // For the log, the literal form of the query is rebuilt
                                        // with a throwaway value list so the logged text shows
                                        // values instead of placeholders; this repeats the whole
                                        // collect and build pass.
                                        queryString = yesPrepared ? getQueryString(new LinkedList<Object>(), false) : query;
                                        reportService.logLongRunningTimeWarning(projectArea, reportDescriptor, queryString, runningTime);
                                    }
                                    
                                    GenericResultSetMetaData metaData = (GenericResultSetMetaData) getMetaData();
                                    data = new LinkedList<Object[]>();
                                    int columnCount = metaData.getColumnCount();
                                    int recordCount = 0;
                                    int current = -1;
                                    // recordCount counts rows kept so far, and current is the
                                    // zero-based index of the row just read.
                                    while (resultSet.next()) {
                                        if (progressMonitor != null) {
                                            progressMonitor.assertNotCancelled();
                                        }
                                        recordCount++;
                                        current++;
                                        // Exceeding the maximum fails the report instead of
                                        // truncating the result.
                                        if (recordCount > maximumRecordCount) {
                                            throw new TeamRepositoryException(Messages.getString("ServiceQuery.0")); //$NON-NLS-1$
                                        }
                                        // Large-result warnings double their threshold each time,
                                        // so with a threshold of 1000 they fire on rows 1001,
                                        // 2001, 4001 and so on, on remote tables only.
                                        if (!isLocal && recordCount > largeRecordCount) {
                                            if (queryString == null) {
                                                queryString = yesPrepared ? getQueryString(new LinkedList<Object>(), false) : query;
                                            }
                                            reportService.logLargeRecordCountWarning(projectArea, reportDescriptor, queryString, largeRecordCount);
                                            largeRecordCount *= 2;
                                        }
                                        // Paging for positive sizes: rows before position are read
                                        // and thrown away, and reading stops at the first row past
                                        // size. Example: size 10 and position 20 skip rows 0 to 19
                                        // and return rows 20 to 29.
                                        if (size > 0) {
                                            if (current < position) {
                                                recordCount--;
                                                continue;
                                            }
                                            if (recordCount > size) {
                                                return data;
                                            }
                                        } else {
                                            // For negative sizes the list is a sliding window:
                                            // once it holds -size rows, the oldest is removed
                                            // before each new row is added, leaving the last -size
                                            // rows.
                                            if (size < 0) {
                                                if (recordCount > -size) {
                                                    recordCount--;
                                                    data.removeFirst();
                                                }
                                            }
                                        }
                                        // Column types are encoded as FieldKind ordinal plus one.
                                        // Nulls become {Null} for strings and UUIDs, epoch zero
                                        // for non-long timestamps and zero for decimals; LONG is
                                        // narrowed to Integer and FLOAT and BIGDECIMAL become
                                        // Double, so cells are only Boolean, String, Integer,
                                        // Double or Timestamp.
                                        Object[] record = new Object[columnCount];
                                        for (int i = 0; i < columnCount; i++) {
                                            int columnType = metaData.getColumnType(i + 1);
                                            int flags = metaData.getFieldFlags(i + 1);
                                            if (columnType == FieldKind.BOOLEAN.ordinal() + 1) {
                                                record[i] = new Boolean(resultSet.getInt(i + 1) != 0);
                                            } else if (columnType == FieldKind.STRING.ordinal() + 1) {
                                                String value = resultSet.getString(i + 1);
                                                if (value == null) {
                                                    value = "{Null}"; //$NON-NLS-1$
                                                } else {
                                                    // Strings of fields with flag 0x800000 are trimmed
                                                    // of surrounding spaces, as UUID values are below.
                                                    if ((flags & 0x800000) != 0) {
                                                        value = value.trim();
                                                    }
                                                }
                                                record[i] = value;
                                            } else if (columnType == FieldKind.INTEGER.ordinal() + 1) {
                                                record[i] = new Integer(resultSet.getInt(i + 1));
                                            } else if (columnType == FieldKind.LONG.ordinal() + 1) {
                                                record[i] = new Integer((int) resultSet.getLong(i + 1));
                                            } else if (columnType == FieldKind.FLOAT.ordinal() + 1) {
                                                record[i] = new Double(resultSet.getFloat(i + 1));
                                            } else if (columnType == FieldKind.DOUBLE.ordinal() + 1) {
                                                record[i] = new Double(resultSet.getDouble(i + 1));
                                            } else if (columnType == FieldKind.TIMESTAMP.ordinal() + 1) {
                                                // Providers that store timestamps as longs return
                                                // epoch milliseconds; otherwise the JDBC Timestamp
                                                // is copied into a new plain Timestamp, with a null
                                                // read as epoch zero.
                                                if(dataWarehouseService.storesLongsForTimestamps(getTableDescriptor().getProviderKind().equals(ProviderKind.LOCAL) ? ProviderType.local : ProviderType.remote)) {
                                                    record[i] = new Timestamp(resultSet.getLong(i + 1));
                                                } else {
                                                    Timestamp value = resultSet.getTimestamp(i + 1);
                                                    if (value == null) {
                                                        value = new Timestamp(0);
                                                    } else {
                                                        value = new Timestamp(value.getTime());
                                                    }
                                                    record[i] = value;
                                                }
                                            } else if (columnType == FieldKind.UUID.ordinal() + 1) {
                                                String value = resultSet.getString(i + 1);
                                                if (value == null) {
                                                    value = "{Null}"; //$NON-NLS-1$
                                                } else {
                                                    value = value.trim();
                                                }
                                                record[i] = value;
                                            } else if (columnType == FieldKind.BIGDECIMAL.ordinal() + 1) {
                                                BigDecimal value = resultSet.getBigDecimal(i + 1);
                                                if (value == null) {
                                                    value = new BigDecimal(0);
                                                }
                                                record[i] = new Double(value.doubleValue());
                                            } else if (columnType == FieldKind.ENUM.ordinal() + 1) {
                                                record[i] = resultSet.getInt(i + 1);
                                            } else {
                                                throw new IllegalArgumentException();
                                            }
                                        }
                                        data.add(record);
                                    }
                                } finally {
                                    if (resultSet != null) {
                                        resultSet.close();
                                    }
                                    if (statement != null) {
                                        statement.close();
                                    }
                                    if (preparedStatement != null) {
                                        preparedStatement.close();
                                    }
                                }
                            } catch (SQLException ex) {
                                throw new TeamRepositoryException(ex);
                            } catch (OdaException ex) {
                                throw new TeamRepositoryException(ex);
                            }
                            return data;
                        }
                    }
                );
                // The rows are published on the lock for threads waiting on it and written to the
                // persistent cache for later requests.
                values = new QueryValues(size, position, data);
                queryLock.values = values;
                cacheQueryValues(snapshot, key, values);
                return data;
            } finally {
                synchronized (lock) {    
                    queryLocks.remove(key);
                }
            }
        }
    }
    
    /**
     * The hash input is the query text followed by each bound value's string form, with no
     * separators.
     */
    private String getQueryHash(String query, List<Object> queryValues) {
        StringBuffer buffer = new StringBuffer(query);
        for(Object v : queryValues) {
            buffer.append(v);
        }
        return Util.getHash(buffer.toString());
    }
    
    /**
     * Returns cached rows for snapshot and key, or null on a miss. Before reading, a changed temp
     * folder, provider type or reporting data source clears the whole cache, and a snapshot whose
     * last ETL time is unknown or changed has its entries cleared. Local tables have no ETL time,
     * so their lookups always clear and miss. Any exception is swallowed and treated as a miss.
     */
    private QueryValues getCachedQueryValues(String snapshot, String key) {
        try {
            String newTempFolder = reportService.getTempFolder();
            ProviderType newProviderType = dataWarehouseService.getProviderType();
            DataSource newDataSource = dataWarehouseService.getReportingDataSource();
            long newUpdateTime = -1;
            ITableDescriptor tableDescriptor = getTableDescriptor();
            if (tableDescriptor.getProviderKind().equals(ProviderKind.REMOTE)) {
                newUpdateTime = fetchLastEtlRunTime();
            }
            
            IInternalReportStorageService storageService = reportService.getStorageService();
            boolean deleteAllResults = false;
            boolean deleteOneResult = false;
            // The comparisons and updates happen under lock, while the deletions run after it is
            // released.
            synchronized (lock) {    
                if (!newTempFolder.equals(tempFolder)) {
                    deleteAllResults = true;
                    tempFolder = newTempFolder;    
                }
                if (!newProviderType.equals(providerType)) {
                    deleteAllResults = true;
                    providerType = newProviderType;    
                }
                if (!newDataSource.equals(dataSource)) {
                    deleteAllResults = true;
                    dataSource = newDataSource;    
                }
                long updateTime = -1;
                if (updateTimes.containsKey(snapshot)) {
                    updateTime = updateTimes.get(snapshot).longValue();
                }
                // -1 means no ETL time: a local table, or no matching ETL row.
                if (newUpdateTime == -1) {
                    deleteOneResult = true;
                } else if (newUpdateTime != updateTime) {
                    deleteOneResult = true; 
                    updateTimes.put(snapshot, newUpdateTime);    
                }
            }

            if (deleteAllResults) {
                storageService.deleteContent("com.ibm.team.reports.db.query.cache", null, null, null); //$NON-NLS-1$
                return null;
            }
            
            if (deleteOneResult) {
                reportService.getStorageService().deleteContent("com.ibm.team.reports.db.query.cache", snapshot, null, null); //$NON-NLS-1$
                return null;
            }
                    
            ByteArrayOutputStream bos = null;
            ObjectInputStream ois = null;
            ByteArrayInputStream bis = null;
            try {
                bos = new ByteArrayOutputStream();
                // fetchContent returns false when nothing is stored under the key.
                if (!storageService.fetchContent("com.ibm.team.reports.db.query.cache", snapshot, key, bos)) { //$NON-NLS-1$
                    return null;
                }
                close(bos);
                    
                bis = new ByteArrayInputStream(bos.toByteArray());
                ois = new ObjectInputStream(bis);
                
                QueryValues values = (QueryValues) ois.readObject();
                
                close(ois);
                close(bis);
                
                return values;
            } finally {
                close(ois);
                close(bis);
                close(bos);
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Stores rows only for snapshots with a recorded ETL time, which getCachedQueryValues sets for
     * remote tables; the rows are serialized through QueryValues.writeObject and handed to the
     * storage service. Exceptions are ignored, so the caller still returns its fetched rows.
     */
    private void cacheQueryValues(String snapshot, String key, QueryValues values) {
        synchronized (lock) {    
            long updateTime = -1;
            if (updateTimes.containsKey(snapshot)) {
                updateTime = updateTimes.get(snapshot).longValue();
            }
            if (updateTime == -1) {
                return;
            }
        }
        
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bis = null;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            
            oos.writeObject(values);
            
            close(oos);
            close(bos);
            
            bis = new ByteArrayInputStream(bos.toByteArray());
            
            reportService.getStorageService().putContent("com.ibm.team.reports.db.query.cache", snapshot, key, bis); //$NON-NLS-1$
        } catch (Exception e) {
        } finally {
            close(bis);
            close(oos);
            close(bos);
        }
    }
    
    /**
     * Returns the newest END_DATETIME in the configuration schema's ETL_INFO table among data
     * source ids matching either of two LIKE prefixes, the second being the repository root id, as
     * epoch milliseconds. MAX yields null when no row matches, which gives -1.
     */
    public final long fetchLastEtlRunTime() throws TeamRepositoryException {

        ITransactionRunner runner = dataWarehouseService.getTransactionRunner(ProviderType.remote);

        Object time = runner.read(new ITransactionRunner.IRunnable() {
        
            public Object run(Connection connection) throws TeamRepositoryException {

                try {
                    PreparedStatement getMaxTimeIdStmt = null;
                    ResultSet resultSet = null;
                    try {
                        StringBuffer selectStatement = new StringBuffer();
                        selectStatement.append("SELECT MAX(\"END_DATETIME\") FROM "); //$NON-NLS-1$
                        selectStatement.append("\""+ dataWarehouseService.getConfigSchema() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                        selectStatement.append(".\"ETL_INFO\" WHERE \"DATASOURCE_ID\" LIKE ?"); //$NON-NLS-1$
                        selectStatement.append(" OR \"DATASOURCE_ID\" LIKE ?"); //$NON-NLS-1$
                        getMaxTimeIdStmt = connection.prepareStatement(selectStatement.toString());
                        getMaxTimeIdStmt.setString(1, "_0000000000000000000000%"); //$NON-NLS-1$
                        getMaxTimeIdStmt.setString(2, dataWarehouseService.getRepoRootId().getUuidValue() + '%');
                        resultSet = getMaxTimeIdStmt.executeQuery();

                        if (resultSet.next()) {
                            return resultSet.getTimestamp(1);
                        }
                        return null;
                    } finally {
                        if (resultSet != null) {
                            resultSet.close();
                        }
                        if (getMaxTimeIdStmt != null) {
                            getMaxTimeIdStmt.close();
                        }
                    }
                } catch (SQLException ex) {
                    throw new TeamRepositoryException(ex);
                }
            }
        }); 
        
        if (time == null) {
            return -1;
        }
        
        return ((Timestamp) time).getTime();
    }

    /**
     * Returns the column alias of an aggregated field, keyed by its qualified name. With create
     * set, a missing alias is taken from the same counter getTableId keeps under the null key, so
     * table and field aliases within one statement do not collide; without it, null means no alias
     * was made.
     */
    private String getFieldId(IFieldDescriptor field, Map<Object, Object> context, boolean create) {
        String qualifiedName = getQualifiedName(field, context);
        String id = (String) context.get(qualifiedName);
        if (id == null && create) {
            Integer current = (Integer) context.get(null);
            if (current == null) {
                current = 0;
            } else {
                current = current + 1;
            }
            context.put(null, current);
            id = 'T' + current.toString();
            context.put(qualifiedName, id);
        }
        return id;
    }
    
    /**
     * Returns alias.column for a field, allocating its table's alias on first use and caching the
     * text in context under the field itself. Fields with flag 0x100000 render as * instead.
     */
    private String getQualifiedName(IFieldDescriptor field, Map<Object, Object> context) {
        if ((field.getFlags() & 0x100000) != 0) {
            return "*"; //$NON-NLS-1$
        }
        
        String qualifiedName = (String) context.get(field);
        if (qualifiedName == null) {
            String id = getTableId(field.getTableDescriptor(), context);
            qualifiedName = id + '.' + field.getDbName();
            context.put(field, qualifiedName);
        }
        return qualifiedName;
    }

    /**
     * Builds the complete SQL text in a fixed clause order: select list, FROM, parameters, filter,
     * data source, time range, joins, GROUP BY and ORDER BY. With prepared set, values reach
     * queryValues in that order, matching their placeholders. Throws when nothing is selected and
     * returns null when parameter values resolve to nothing.
     */
    private String getQueryString(List<Object> queryValues, boolean prepared) throws TeamRepositoryException {
        ITableDescriptor table = getTableDescriptor();
        List<IFieldDescriptor> selectFields = new ArrayList<IFieldDescriptor>();
        Set<ITableDescriptor> tables = new HashSet<ITableDescriptor>();
        List<IFieldDescriptor> joinFields = new ArrayList<IFieldDescriptor>();
        List<IFieldDescriptor> parameterFields = new ArrayList<IFieldDescriptor>();
        Map<String, IFieldDescriptor> filterFields = new HashMap<String, IFieldDescriptor>();
        List<IFieldDescriptor> groupByFields = needGroupBy(table) ? new ArrayList<IFieldDescriptor>() : null;
        List<IFieldDescriptor> orderByFields = needOrderBy(table) ? new ArrayList<IFieldDescriptor>() : null;
        List<Object> parameterValues = new ArrayList<Object>();
        SpecialFields specialFields = new SpecialFields();
        collect(table, selectFields, tables, joinFields, parameterFields, filterFields, groupByFields, orderByFields, parameterValues, specialFields, new int[1]);
        
        StringBuffer buffer = new StringBuffer("SELECT "); //$NON-NLS-1$
        if (getDataSetType() == DataSetType.PARAMETER) {
            buffer.append("DISTINCT "); //$NON-NLS-1$
        }
        
        // One alias context serves the whole statement, so each table and field keeps the same
        // alias in every clause.
        Map<Object, Object> context = new HashMap<Object, Object>();
        StringBuffer fieldsBuffer = new StringBuffer();
        appendFields(selectFields, orderByFields, fieldsBuffer, context);

        if (fieldsBuffer.length() == 0) {
            throw new TeamRepositoryException(Messages.getString("ServiceQuery.28")); //$NON-NLS-1$
        }
        
        buffer.append(fieldsBuffer.toString());
        
        StringBuffer fromBuffer = new StringBuffer();
        appendTables(tables, fromBuffer, context);
        if (fromBuffer.length() > 0) {
            buffer.append(" FROM "); //$NON-NLS-1$
            buffer.append(fromBuffer.toString());
        }
        
        StringBuffer whereBuffer = new StringBuffer();
        if (!appendParameters(parameterFields, parameterValues, whereBuffer, queryValues, context, prepared)) {
            return null;
        }

        // Filters apply only when collect registered filter fields, which it does for advanced
        // data sets.
        if (!filterFields.isEmpty()) {
            StringBuffer filterBuffer = new StringBuffer();
            if (appendFilter(getFilter(), filterFields, filterBuffer, queryValues, context, prepared) && filterBuffer.length() > 0) {
                if (whereBuffer.length() > 0) {
                    whereBuffer.append(" AND "); //$NON-NLS-1$
                }
                whereBuffer.append(filterBuffer);
            }
        }
        
        appendDataSource(specialFields.dataSourceField, whereBuffer, queryValues, context, prepared);

        appendFromTo(specialFields.timeField, whereBuffer, queryValues, context, prepared);
        
        appendJoins(joinFields, whereBuffer, context);
        
        if (whereBuffer.length() > 0) {
            buffer.append(" WHERE "); //$NON-NLS-1$
            buffer.append(whereBuffer.toString());
        }
        
        StringBuffer groupByBuffer = new StringBuffer();
        appendGroupBy(groupByFields, groupByBuffer, context);
        if (groupByBuffer.length() > 0) {
            buffer.append(" GROUP BY "); //$NON-NLS-1$
            buffer.append(groupByBuffer.toString());
        }

        StringBuffer orderByBuffer = new StringBuffer();
        appendOrderBy(orderByFields, orderByBuffer, context);
        if (orderByBuffer.length() > 0) {
            buffer.append(" ORDER BY "); //$NON-NLS-1$
            buffer.append(orderByBuffer.toString());
        }
        
        return buffer.toString();
    }
    
    /**
     * Runs the repository query from getDataQuery through the server query service, with the same
     * size and position windowing, record limits and cancellation checks as the SQL path.
     * Concurrent identical queries, keyed by the hash of the query's Java string form, share one
     * run through QueryLock, but results are not written to the persistent cache. Slow-query and
     * large-result warnings are logged for every provider.
     */
    private List<Object[]> getRepositoryValues() throws TeamRepositoryException {
        
        final int size = getResultSetSize();
        if (size == 0) {
            return null;
        }
        final int position = getResultSetPosition();

        try {
            IDataQuery query = getDataQuery();
            if (query == null) {
                return null;
            }
            
            String queryString;
            if (query instanceof AstQuery) {
                queryString = ((AstQuery) query).toJavaString();
            } else {
                queryString = query.toString();
            }
            String key = getQueryHash(queryString, Collections.<Object>emptyList());
    
            int maximumRecordCount = reportService.getMaximumRecordCount();
            int largeRecordCount = reportService.getLargeRecordCount();
            int longRunningTime = reportService.getLongRunningTime();
    
            GenericResultSetMetaData metaData = (GenericResultSetMetaData) getMetaData();
            LinkedList<Object[]> data = new LinkedList<Object[]>();
            int columnCount = metaData.getColumnCount();
            int recordCount = 0;
            int current = -1;
    
            QueryLock queryLock = null;
            synchronized (lock) {
                queryLock = queryLocks.get(key);
                if (queryLock == null) {
                    queryLock = new QueryLock();
                    queryLocks.put(key, queryLock);
                }
            }
    
            synchronized (queryLock) {
                
                QueryValues values = queryLock.values;
                if (values != null &&
                     ((values.size > 0 && size > 0 && values.size >= size && values.position == position) ||
                      (values.size < 0 && size < 0 && values.size <= size))
                ) {
                    return values.data;
                }
        
                IDataQueryResult result = null;
                try {
                    IServerQueryService service = dataWarehouseService.getQueryService();
                    
                    long startTime = System.currentTimeMillis();
                    
                    // The query runs with no parameters, since every value is already built into
                    // its predicates.
                    result = service.uncommittedQueryData(query, IServerQueryService.EMPTY_PARAMETERS);
                    int runningTime = (int) ((System.currentTimeMillis() - startTime) / 1000);  // in seconds
                    if (runningTime > longRunningTime) {
                        reportService.logLongRunningTimeWarning(projectArea, reportDescriptor, queryString, runningTime);
                    }
                
                    while (result.hasNext()) {
                        // Cancellation is checked once per row, before the row counts toward any
                        // limit.
                        if (progressMonitor != null) {
                            progressMonitor.assertNotCancelled();
                        }
                        IDataRow dataRow = result.nextDataRow();
                        recordCount++;
                        current++;
                        if (recordCount > maximumRecordCount) {
                            throw new TeamRepositoryException(Messages.getString("ServiceQuery.0")); //$NON-NLS-1$
                        }
                        if (recordCount > largeRecordCount) {
                            reportService.logLargeRecordCountWarning(projectArea, reportDescriptor, queryString, largeRecordCount);
                            largeRecordCount *= 2;
                        }
                        if (size > 0) {
                            if (current < position) {
                                recordCount--;
                                continue;
                            }
                            if (recordCount > size) {
                                // Breaking out here, rather than returning, still lets the rows be
                                // stored on the lock below.
                                break;
                            }
                        } else {
                            if (size < 0) {
                                if (recordCount > -size) {
                                    recordCount--;
                                    data.removeFirst();
                                }
                            }
                        }
                        Object[] record = new Object[columnCount];
                        for (int i = 0; i < columnCount; i++) {
                            int columnType = metaData.getColumnType(i + 1);
                            int flags = metaData.getFieldFlags(i + 1);
                            if (columnType == FieldKind.BOOLEAN.ordinal() + 1) {
                                    record[i] = new Boolean(dataRow.getInt(i) != 0);
                            } else if (columnType == FieldKind.STRING.ordinal() + 1) {
                                String value = dataRow.getString(i);
                                if (value == null) {
                                    value = "{Null}"; //$NON-NLS-1$
                                }
                                record[i] = value;
                            } else if (columnType == FieldKind.INTEGER.ordinal() + 1) {
                                // Fields with flag 0x40000 have positive values divided by 1000
                                // with integer division, so 5500 becomes 5; zero and negative
                                // values pass unchanged.
                                int value = dataRow.getInt(i);
                                if (value > 0 && (flags & 0x40000) != 0) {
                                    record[i] = new Integer(value / 1000);
                                } else {
                                    record[i] = new Integer(value);
                                }
                            } else if (columnType == FieldKind.LONG.ordinal() + 1) {
                                long value = dataRow.getLong(i);
                                if (value > 0 && (flags & 0x40000) != 0) {
                                    // The long is divided first and then narrowed to int.
                                    record[i] = new Integer(((Long) (value / 1000)).intValue());
                                } else {
                                    record[i] = new Integer(((Long) value).intValue());
                                }
                            } else if (columnType == FieldKind.FLOAT.ordinal() + 1) {
                                record[i] = new Double(dataRow.getFloat(i));
                            } else if (columnType == FieldKind.DOUBLE.ordinal() + 1) {
                                record[i] = new Double(dataRow.getDouble(i));
                            } else if (columnType == FieldKind.TIMESTAMP.ordinal() + 1) {
                                record[i] = dataRow.getTimestamp(i);
                            } else if (columnType == FieldKind.UUID.ordinal() + 1) {
                                String value = dataRow.getString(i);
                                if (value == null) {
                                    value = "{Null}"; //$NON-NLS-1$
                                }
                                record[i] = value;
                            } else if (columnType == FieldKind.BIGDECIMAL.ordinal() + 1) {
                                BigDecimal value = dataRow.getDecimal(i);
                                if (value == null) {
                                    value = new BigDecimal(0);
                                }
                                record[i] = new Double(value.doubleValue());
                            } else if (columnType == FieldKind.ENUM.ordinal() + 1) {
                                record[i] = dataRow.getInt(i);
                            } else {
                                throw new IllegalArgumentException();
                            }
                        }
                        data.add(record);
                    }
                    
                    // Rows are shared only with threads waiting on this lock.
                    values = new QueryValues(size, position, data);
                    queryLock.values = values;
                    return data;
                } finally {
                    if (result != null) {
                        result.close();
                    }
                    synchronized (lock) {    
                        queryLocks.remove(key);
                    }
                }
            }  
        } catch (OdaException ex) {
            throw new TeamRepositoryException(ex);
        }
    }
    
    /**
     * Allocates table aliases T0, T1 and so on from the counter stored under the null key, once
     * per table; the first table seen in a statement is T0.
     */
    private String getTableId(ITableDescriptor table, Map<Object, Object> context) {
        String id = (String) context.get(table);
        if (id == null) {
            Integer current = (Integer) context.get(null);
            if (current == null) {
                current = 0;
            } else {
                current = current + 1;
            }
            context.put(null, current);
            id = 'T' + current.toString();
            context.put(table, id);
        }
        return id;
    }
    
    /**
     * Grouping is needed for normal and advanced data sets when any declared order field or any
     * selected field, in this table or a referenced one, is aggregated; parameter data sets never
     * group.
     */
    private boolean needGroupBy(ITableDescriptor table) {
        DataSetType dataSetType = getDataSetType();
        if (dataSetType == DataSetType.NORMAL || dataSetType == DataSetType.ADVANCED) {
            for (IFieldDescriptor field: table.getOrderFieldDescriptors()) {
                if (field.getAggregationKind() != AggregationKind.NONE) {
                    return true;
                }
            }
            List<IFieldDescriptor> fields = table.getPublicFieldDescriptors();
            for (IFieldDescriptor field: fields) {
                ITableDescriptor reference = field.getReference();
                if (reference == null) {
                    if (isSelectedField(field, getSelectedFields())) {
                        if (field.getAggregationKind() != AggregationKind.NONE) {
                            return true;
                        }
                    }
                } else {
                    if (needGroupBy(reference)) {
                        return true;
                    }
                }
            }
        } else if (dataSetType == DataSetType.PARAMETER) {
            return false;
        } else {
            throw new IllegalStateException();
        }
        return false;
    }
    
    /**
     * Filter field names are compared in lowercase, the same form collect uses as keys.
     */
    private boolean isFilterField(IFieldDescriptor field) {
        Set<String> filterFields = getFilterFields();
        if (filterFields == null) {
            return false;
        }
        return filterFields.contains(field.getQualifiedName().toLowerCase(Locale.ENGLISH));
    }
    
    /**
     * Ordering is requested for every normal and advanced data set and never for parameter data
     * sets.
     */
    private boolean needOrderBy(ITableDescriptor table) {
        DataSetType dataSetType = getDataSetType();
        if (dataSetType == DataSetType.NORMAL || dataSetType == DataSetType.ADVANCED) {
            return true;
        } else if (dataSetType == DataSetType.PARAMETER) {
            return false;
        } else {
            throw new IllegalStateException();
        }
    }
    
    /**
     * Tokenizes val, drops duplicate tokens while keeping their order, and replaces each token by
     * the non-null values reportService.resolveVariable returns, keeping the token when it returns
     * null. With flag 8 it then runs a parameter query over the same connection for the field's
     * values and appends each one that starts with a resolved token without equalling one.
     * Example: token ab with field values ab, abc and x gives ab, abc. A null tokenization yields
     * an empty list.
     */
    private List<String> resolveVariablesAndExpand(IFieldDescriptor field, String val) 
    throws TeamRepositoryException {
        String[] tokens = Util.tokenize(val);
        if (tokens == null) {
            return Collections.emptyList();
        }

        Set<String> vals = new LinkedHashSet<String>(Arrays.asList(tokens));
 
        Set<String> newVals = new LinkedHashSet<String>(vals.size());
        for (String v: vals) {
            String[] resolved = reportService.resolveVariable(projectArea, field.getFlags(), v);
            if (resolved == null) {
                newVals.add(v);
            } else {
                for (String r: resolved) {
                    if (r != null) {
                        newVals.add(r);
                    }
                }
            }
        }
        
        vals = newVals;
        newVals = new LinkedHashSet<String>(vals.size());
        
        // expand prefixes to the matching values of the field
        if ((field.getFlags() & 8) != 0) {
            try {
                IQuery q = getConnection().createQuery(DataSetType.PARAMETER);
                q.setProperty("fact", getTableDescriptor().getName()); //$NON-NLS-1$
                q.setProperty("parameterFields", field.getQualifiedName()); //$NON-NLS-1$
                IResultSet r = q.executeQuery();
                while (r.next()) {
                    String f = r.getString(field.getQualifiedName());
                    // Exact matches are already in vals; newVals is a set, so a value matching
                    // several prefixes is added once.
                    if (vals.contains(f)) {
                        continue;
                    }
                    for (String v: vals) {
                        if (f.startsWith(v)) {
                            newVals.add(f);
                        }
                    }
                }
            } catch (OdaException ex) {
                // A TeamRepositoryException wrapped by the ODA layer is rethrown as itself; any
                // other cause is wrapped.
                Throwable cause = ex.getCause();
                if (cause instanceof TeamRepositoryException) {
                    throw (TeamRepositoryException) cause;
                } else {
                    throw new TeamRepositoryException(cause);
                }
            }
        }
           
        // Resolved tokens come first, followed by the expanded values.
        List<String> allVals = new ArrayList<String>(vals.size() + newVals.size());
        allVals.addAll(vals);
        allVals.addAll(newVals);
        return allVals;
    }

    /**
     * Splits val into distinct, trimmed, comma-separated tags, sorts them and wraps each as a LIKE
     * pattern: %|t|% when raw, %{t}% otherwise. Sorting gives the same tags the same order and so
     * the same query hash. Example: if tokenizing yields the single token b,a, the raw result is
     * %|a|% and %|b|%. Returns null when no non-blank tag remains.
     */
    private String[] tags(String val, boolean raw) {
        String[] tokens = Util.tokenize(val);
        if (tokens == null) {
            return null;
        }
        Set<String> s = new HashSet<String>();
        for (String x: tokens) {
            for (String y: x.split(",")) { //$NON-NLS-1$
                String t = y.trim();
                if (!t.isEmpty()) {
                    s.add(t);
                }
            }
        }
        if (s.isEmpty()) {
            return null;
        }
        List<String> l = new ArrayList<String>(s);
        Collections.sort(l);
        List<String> tags = new ArrayList<String>(l.size());
        for (String t: l) {
            if (raw) {
                tags.add(new StringBuilder("%|").append(t).append("|%").toString()); //$NON-NLS-1$//$NON-NLS-2$
            } else {
                tags.add(new StringBuilder("%{").append(t).append("}%").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return tags.toArray(new String[tags.size()]);
    }
    
    /**
     * Closes quietly: null is accepted and an IOException is ignored.
     */
    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
        }
    }
    
    /**
     * Monitor for one query key; the thread that runs the query stores its rows in values so
     * threads waiting on the same monitor can return them.
     */
    private static class QueryLock {
        
        public QueryValues values = null;
        
        public QueryLock() {
        }
    }
    
    /**
     * Cached result of one run together with the size and position it was requested with, which
     * the reuse checks compare against. Serialization is hand-written: size, position, row count,
     * then for each row its column count followed by each cell object.
     */
    public static class QueryValues implements Serializable {
        
        private static final long serialVersionUID = 5669774599268356052L;
        public int size = 0;
        public int position = 0;
        public List<Object[]> data = null;
        
        public QueryValues(int size, int position, List<Object[]> data) {
            this.size = size;
            this.position = position;
            this.data = data;
        }
        
        /**
         * Reverses writeObject. A zero row count leaves data null, so an empty result comes back
         * from the cache as null; a row stored with zero columns, the form used for a null row, is
         * skipped.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            this.size = in.readInt();
            this.position = in.readInt();

            int rows = in.readInt();
            if (rows == 0) {
                return;
            }
            this.data = new ArrayList<Object[]>(rows);
            for (int i = 0; i < rows; i++) {
                int columns = in.readInt();
                if (columns == 0) {
                    continue;
                }
                Object[] values = new Object[columns];
                for (int j = 0; j < columns; j++) {
                    Object o = in.readObject();
                    values[j] = o;
                }
                this.data.add(values);
            }
        }
        
        /**
         * Null data is written as zero rows and a null row as zero columns; cell objects go
         * through standard serialization, so each must be serializable.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(this.size);
            out.writeInt(this.position);

            if (this.data != null) {
                out.writeInt(this.data.size());
                for (Object[] row: this.data) {
                    if (row == null) {
                        out.writeInt(0);
                        continue;
                    }
                    out.writeInt(row.length);
                    for (Object o: row) {
                        out.writeObject(o);
                    }
                }
            } else {
                out.writeInt(0);
            }
        }
    }
    
    /**
     * Per-table holder for the fields collect singles out by flag: the time range field, the
     * project-area field, the classification field and the data source field.
     */
    private static class SpecialFields {
        
        public IFieldDescriptor timeField = null;
        
        public IFieldDescriptor projectAreaField = null;
        
        public IFieldDescriptor projectAreaClassificationField = null;
        
        public IFieldDescriptor dataSourceField = null;
        
        public SpecialFields() {
        }
    }
    
    /**
     * Fetches rows for a data table through the warehouse service's fetchData. collect gathers
     * only select, parameter and filter fields; each parameter value then becomes an array of
     * candidate values, strings and UUIDs by tokenizing or resolving and other kinds as a
     * one-element array. Returns null when size is zero, when a string or UUID parameter yields no
     * values, or when fetchData returns null.
     */
    private List<Object[]> getDataValues() throws TeamRepositoryException {

        final int size = getResultSetSize();
        if (size == 0) {
            return null;
        }
        final int position = getResultSetPosition();
        
        IDataDescriptor table = (IDataDescriptor) getTableDescriptor();
        List<IFieldDescriptor> selectFields = new ArrayList<IFieldDescriptor>();
        List<IFieldDescriptor> parameterFields = new ArrayList<IFieldDescriptor>();
        Map<String, IFieldDescriptor> filterFields = new HashMap<String, IFieldDescriptor>();
        List<Object> parameterValues = new ArrayList<Object>();
        SpecialFields specialFields = new SpecialFields();
        collect(table, selectFields, null, null, parameterFields, filterFields, null, null, parameterValues, specialFields, new int[1]);
        
        List<Object[]> resolvedParameterValues = new ArrayList<Object[]>(parameterValues.size());
        int index = 0;
        for (IFieldDescriptor field: parameterFields) {
            Object val = parameterValues.get(index);
            FieldKind fieldKind = field.getFieldKind();
            if (fieldKind.equals(FieldKind.STRING) || fieldKind.equals(FieldKind.UUID)) {
                String str = (String) val;
                int flags = field.getFlags();
                List<String> vals;
                // String and UUID values with any of these flags are resolved and expanded; plain
                // values are tokenized, and a null tokenization abandons the fetch.
                if ((flags & 8) != 0 ||
                    (flags & 0x200000) != 0 ||
                    (flags & 0x80) != 0 ||
                    (flags & 0x4000) != 0 ||
                    (flags & 0x100) != 0 ||
                    (flags & 0x8000) != 0 ||
                    (flags & 0x200) != 0 ||
                    (flags & 0x400) != 0 ||
                    (flags & 0x10000) != 0 ||
                    (flags & 0x800) != 0 ||
                    (flags & 0x1000) != 0 ||
                    (flags & 0x20000) != 0) {
                    vals = resolveVariablesAndExpand(field, str);
                } else {
                    String[] tokens = Util.tokenize(str);
                    if (tokens == null) {
                        return null;
                    }
                    vals = new ArrayList<String>(tokens.length);
                    for (String s: tokens) {
                        vals.add(s);
                    }
                }
                if (vals.size() == 0) {
                    return null;
                }
                resolvedParameterValues.add(vals.toArray());
            } else {
                Object[] vals = new Object[1]; 
                vals[0] = val;
                resolvedParameterValues.add(vals);
            }
            index++;
        }
        
        Object[][] result = dataWarehouseService.fetchData(
            getSnapshotDescriptor().getName(), getTableDescriptor().getName(), 
            selectFields.toArray(new IFieldDescriptor[selectFields.size()]), 
            parameterFields.toArray(new IFieldDescriptor[parameterFields.size()]), 
            resolvedParameterValues.toArray(new Object[resolvedParameterValues.size()][]), 
            size, position, 
            specialFields.timeField, getFromTime(), getToTime()
        );
        if (result == null) {
            return null;
        }
        
        // Returned cells are converted in place to the types the other paths produce: Long to
        // Integer, Float and BigDecimal to Double, UUID to its string value.
        for (Object[] row: result) {
            for (int col = 0; col < row.length; col++) {
                Object val = row[col];
                if (val instanceof Long) {
                    row[col] = ((Long) val).intValue();
                } else if (val instanceof Float) {
                    row[col] = ((Float) val).doubleValue();
                } else if (val instanceof BigDecimal) {
                    row[col] = ((BigDecimal) val).doubleValue();
                } else if (val instanceof UUID) {
                    row[col] = ((UUID) val).getUuidValue();
                }     
            }
        }
        
        return Arrays.asList(result);
    }
    
    /**
     * Wraps a value in single quotes and doubles embedded quotes, so it's becomes 'it''s' in the
     * SQL text.
     */
    private String getQuotedString(String value) {
        return '\'' + value.replace("'", "''") + '\'';  //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Recognises the null markers {Null} and '{Null}' exactly and, with live set, also info not
     * available with or without quotes in any case. Non-string values never count as null markers.
     */
    private boolean isNull(Object v, boolean live) {
        if (v instanceof String) {
            if (live && (QUOTED_INFO_NOT_AVAILABLE.equalsIgnoreCase((String) v) ||
                "info not available".equalsIgnoreCase((String) v))) { //$NON-NLS-1$
                return true;
            }
        }
        if (QUOTED_NULL.equals(v) || "{Null}".equals(v)) { //$NON-NLS-1$
            return true;
        }   
        return false;
    }
}
