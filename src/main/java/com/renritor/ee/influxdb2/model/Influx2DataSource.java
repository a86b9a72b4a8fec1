/*
 * Exposes an InfluxDB 2 server as a data source whose catalogs are the server's buckets. The
 * constructor builds one data type per enum constant and then opens the main execution context.
 * initialize uses that context's client to list the buckets and keeps them as name-sorted database
 * children, and isolated contexts are opened the same way with their own default database. Users
 * are fetched lazily into a cache owned by this object. The database list stays null until
 * initialize runs, so the child lookups rely on it having been called.
 */
package com.renritor.ee.influxdb2.model;

import com.renritor.ee.influxdb2.data.Influx2TimeSeriesDataProvider;
import com.renritor.ee.influxdb2.exec.Influx2ExecutionContext;
import com.renritor.model.timeseries.TSDataProvider;
import com.renritor.model.timeseries.TSDatasource;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.DBPDataTypeProvider;
import org.jkiss.dbeaver.model.DBPTermProvider;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractSimpleDataSource;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSStructureAssistant;
import org.jkiss.dbeaver.model.struct.cache.AbstractObjectCache;
import org.jkiss.utils.CommonUtils;

public class Influx2DataSource extends AbstractSimpleDataSource<Influx2ExecutionContext>
        implements DBPDataTypeProvider, DBPTermProvider, TSDatasource {
    /**
     * Filled only by initialize, one entry per bucket, sorted by name; it is null before that
     * call.
     */
    private List<Influx2Database> databases;
    /**
     * Created in initialize, so getInfo returns null until then.
     */
    private Influx2DataSourceInfo info;
    /**
     * Holds one entry per TypeName constant, added in the constructor and not changed afterwards;
     * every type lookup below scans it linearly.
     */
    private final List<Influx2DataType> dataTypes = new ArrayList<>();

    /**
     * Loaded on the first getUsers call and then served from memory.
     */
    private final UserCache userCache = new UserCache();

    /**
     * Data types are built before the context is opened, so they are ready even if connecting
     * fails partway.
     */
    public Influx2DataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        super(container);

        for (Influx2DataType.TypeName typeName : Influx2DataType.TypeName.values()) {
            dataTypes.add(new Influx2DataType(this, typeName));
        }

        // The main context takes its default database from the connection configuration's database
        // name.
        this.executionContext = new Influx2ExecutionContext(
                this,
                "Main Influx Connection",
                getContainer().getActualConnectionConfiguration().getDatabaseName()
        );

        // tryOpenContext runs connect with the caller's monitor; the cast holds because the
        // context passed in is always an Influx2ExecutionContext.
        DBExecUtils.tryOpenContext(
                executionContext,
                ctx -> ((Influx2ExecutionContext) ctx).connect(monitor));
    }

    public String getDefaultDatabaseName() {
        return executionContext.getDefaultDatabase();
    }

    @Override
    public SQLDialect getSQLDialect() {
        return Influx2SQLDialect.INSTANCE;
    }

    public DBPDataSourceInfo getInfo() {
        return info;
    }

    @Override
    public Object getDataSourceFeature(String featureId) {
        // Data import is reported as unsupported by returning false; every other feature ID falls
        // through to the base class.
        if ("datasource.data-import".equals(featureId)) {
            return false;
        }
        return super.getDataSourceFeature(featureId);
    }

    @Override
    public void initialize(DBRProgressMonitor monitor) throws DBException {
        this.info = new Influx2DataSourceInfo(this);

        // The list is assigned before the bucket call, so if that call fails the field is left as
        // an empty list rather than null.
        this.databases = new ArrayList<>();
        // The meta-purpose default context is the main context opened in the constructor; its
        // client serves all metadata reads.
        final InfluxDBClient influxDB = getDefaultContext(monitor, true).getClient();
        final List<Bucket> buckets;
        // Any failure from the buckets API, including runtime exceptions, is rethrown as a
        // DBException and aborts initialization.
        try {
            buckets = influxDB.getBucketsApi().findBuckets();
        } catch (Exception e) {
            throw new DBException("Error reading buckets", e);
        }

        for (Bucket bucket : buckets) {
            databases.add(new Influx2Database(this, CommonUtils.toString(bucket.getName())));
        }
        // Sorting by name gives a stable child order and matches the order used by the other
        // object caches.
        databases.sort(DBUtils.nameComparator());
    }

    @Override
    public Influx2ExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom) throws DBException {
        // A context cloned from another Influx context inherits that context's current default
        // database; otherwise it falls back to the configured database name, as the main context
        // does.
        Influx2ExecutionContext context = new Influx2ExecutionContext(
                this,
                purpose,
                initFrom instanceof Influx2ExecutionContext ec ? ec.getDefaultDatabase() : getContainer().getActualConnectionConfiguration().getDatabaseName()
        );
        DBExecUtils.tryOpenContext(
                context,
                ctx -> ((Influx2ExecutionContext) ctx).connect(monitor));
        return context;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Only the structure assistant is offered; every other adapter request returns null
        // without consulting the base class.
        if (adapter == DBSStructureAssistant.class) {
            return adapter.cast(new Influx2StructureAssistant(this));
        }
        return null;
    }

    @Override
    public String getObjectTypeTerm(String path, String objectType, boolean multiple) {
        // "database" maps to "Database" and "measurement" to "Measurement"; with multiple set, "s"
        // is appended, giving e.g. "Measurements". Any other type yields null whether or not
        // multiple is set.
        String term = null;
        if ("database".equals(objectType)) {
            term = "Database";
        } else if ("measurement".equals(objectType)) {
            term = "Measurement";
        }
        if (term != null && multiple) {
            term += "s";
        }
        return term;
    }

    @Association
    public List<Influx2Database> getDatabases() {
        return databases;
    }

    @Override
    public Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException {
        // Returns the same list that initialize fills and that getDatabases returns.
        return databases;
    }

    @Override
    public Influx2Database getChild(DBRProgressMonitor monitor, String childName) throws DBException {
        return DBUtils.findObject(databases, childName);
    }

    @Override
    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) throws DBException {
        return Influx2Database.class;
    }

    @Override
    public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException {

    }

    @Override
    public DBPDataKind resolveDataKind(String typeName, int typeID) {
        // The match is an exact, case-sensitive comparison on the name, and typeID is ignored:
        // "float" gives NUMERIC, while "FLOAT" or an unknown name gives OBJECT.
        for (Influx2DataType dataType : dataTypes) {
            if (dataType.getTypeName().equals(typeName)) {
                return dataType.getDataKind();
            }
        }
        return DBPDataKind.OBJECT;
    }

    @Override
    public Influx2DataType resolveDataType(DBRProgressMonitor monitor, String typeFullName) throws DBException {
        // Resolves by exact name through the local list, so an unmatched name returns null.
        return getLocalDataType(typeFullName);
    }

    @Override
    public List<Influx2DataType> getLocalDataTypes() {
        return dataTypes;
    }

    @Override
    public Influx2DataType getLocalDataType(String typeName) {
        for (Influx2DataType dataType : dataTypes) {
            if (dataType.getTypeName().equals(typeName)) {
                return dataType;
            }
        }
        return null;
    }

    @Override
    public Influx2DataType getLocalDataType(int typeID) {
        // IDs come from the enum: 5 finds the string type and 100 the unknown type, while any
        // other value returns null.
        for (Influx2DataType dataType : dataTypes) {
            if (dataType.getTypeID() == typeID) {
                return dataType;
            }
        }
        return null;
    }

    @Override
    public String getDefaultDataTypeName(DBPDataKind dataKind) {
        // Every data kind gets the string type name.
        return Influx2DataType.TypeName.STRING.getTypeName();
    }

    @Association
    public List<Influx2User> getUsers(DBRProgressMonitor monitor) throws DBException {
        return userCache.getAllObjects(monitor, this);
    }

    @Override
    public TSDataProvider getTSDataProvider(DBSDataContainer container) {
        return new Influx2TimeSeriesDataProvider(container);
    }

    /**
     * Shared per data source; after setCache, later calls return the stored list without
     * contacting the server.
     */
    static class UserCache extends AbstractObjectCache<Influx2DataSource, Influx2User> {

        @Override
        public List<Influx2User> getAllObjects(DBRProgressMonitor monitor, Influx2DataSource dataSource) throws DBException {
            // The server is queried only while the cache is not fully populated.
            if (!isFullyCached()) {
                List<Influx2User> users = new ArrayList<>();
                final InfluxDBClient influxDB = dataSource.getDefaultContext(monitor, true).getClient();
                final List<User> foundUsers = influxDB.getUsersApi().findUsers();

                // safeList lets a null response count as no users.
                for (User user : CommonUtils.safeList(foundUsers)) {
                    String name = user.getName();
                    String id = user.getId();
                    String status = user.getStatus().getValue();
                    String oauthID = user.getOauthID();
                    String self = user.getLinks().getSelf();
                    users.add(new Influx2User(dataSource, name, id, status, oauthID, self));
                }
                users.sort(DBUtils.nameComparator());
                setCache(users);
            }
            return getCachedObjects();
        }

        @Override
        public Influx2User getObject(DBRProgressMonitor monitor, Influx2DataSource dataSource, String name) throws DBException {
            // Loads the full list first if needed, then matches by name.
            return DBUtils.findObject(getAllObjects(monitor, dataSource), name);
        }
    }
}
