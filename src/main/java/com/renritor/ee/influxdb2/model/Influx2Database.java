/*
 * Models one bucket as a catalog whose children are measurements, plus a separate list of
 * retention policies. Both lists are loaded lazily through the data source's main-context client
 * and kept in per-database caches. Measurements come from a Flux schema.measurements query over
 * the bucket, and retention policies come from the bucket's retention rules through the buckets
 * API. refreshObject empties both caches so the next access reloads from the server.
 */
package com.renritor.ee.influxdb2.model;

import com.renritor.ee.influxdb2.FluxDialectQueryGenerator;
import com.renritor.ee.influxdb2.Influx2Constants;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.BucketRetentionRules;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.DBPSystemObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.AbstractObjectCache;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.utils.CommonUtils;

public class Influx2Database implements DBSCatalog, DBPSaveableObject, DBPSystemObject, DBPRefreshableObject {

    private static final Log log = Log.getLog(Influx2Database.class);

    private final Influx2DataSource dataSource;
    private final String dbName;
    /**
     * Set to true at construction, because instances are built from buckets that already exist on
     * the server.
     */
    private boolean persisted;

    private final MeasurementCache measurementCache = new MeasurementCache();
    private final RetentionPolicyCache retentionPolicyCache = new RetentionPolicyCache();

    public Influx2Database(Influx2DataSource dataSource, String dbName) {
        this.dataSource = dataSource;
        this.dbName = dbName;
        this.persisted = true;
    }

    @Override
    public Influx2DataSource getDataSource() {
        return dataSource;
    }

    @Property(viewable = true, editable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 1)
    @Override
    public String getName() {
        return dbName;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        // The parent is the data source container, not the data source object.
        return dataSource.getContainer();
    }

    @Override
    public boolean isPersisted() {
        return persisted;
    }

    @Override
    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    @Override
    public List<Influx2Measurement> getChildren(DBRProgressMonitor monitor) throws DBException {
        return getMeasurements(monitor);
    }

    @Override
    public Influx2Measurement getChild(DBRProgressMonitor monitor, String childName) throws DBException {
        return DBUtils.findObject(getChildren(monitor), childName);
    }

    @Override
    public Class<Influx2Measurement> getPrimaryChildType(DBRProgressMonitor monitor) throws DBException {
        return Influx2Measurement.class;
    }

    @Override
    public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException {

    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean isSystem() {
        // A bucket counts as a system object only when its name equals the constant exactly,
        // including case.
        return dbName.equals(Influx2Constants.SYS_DATABASE_NAME);
    }

    @Association
    public List<Influx2Measurement> getMeasurements(DBRProgressMonitor monitor) throws DBException {
        return measurementCache.getAllObjects(monitor, this);
    }

    @Association
    public List<Influx2RetentionPolicy> getRetentionPolicies(DBRProgressMonitor monitor) throws DBException {
        return retentionPolicyCache.getAllObjects(monitor, this);
    }

    @Override
    public DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        // Both caches are cleared together, so the next getMeasurements or getRetentionPolicies
        // call queries the server again.
        measurementCache.clearCache();
        retentionPolicyCache.clearCache();
        return this;
    }

    class MeasurementCache extends AbstractObjectCache<Influx2Database, Influx2Measurement> {

        @Override
        public List<Influx2Measurement> getAllObjects(DBRProgressMonitor monitor, Influx2Database database) throws DBException {
            // When the monitor forces cache usage, no query runs and whatever is already cached is
            // returned, possibly empty. The retention policy cache has no such check.
            if (!isFullyCached() && !monitor.isForceCacheUsage()) {
                List<Influx2Measurement> measurements = new ArrayList<>();
                final InfluxDBClient influxDB = Influx2Database.this.getDataSource().getDefaultContext(monitor, true).getClient();

                // The bucket name as an escaped Flux string literal
                final String bucketName = FluxDialectQueryGenerator.getStringValue(Influx2Database.this.getName());
                // start: 0 widens the schema scan to all data since the Unix epoch, so
                // measurements with only old points are still listed.
                final List<FluxTable> tables = influxDB.getQueryApi().query("import \"influxdata/influxdb/schema\" schema.measurements(bucket: " + bucketName + ", start: 0)");

                // The result may arrive as several tables; their records are flattened into one
                // list, with a null record list treated as empty.
                for(FluxTable table : tables) {
                    for(FluxRecord record : CommonUtils.safeList(table.getRecords())) {
                        // Each record's value column carries one measurement name.
                        measurements.add(new Influx2Measurement(database, CommonUtils.toString(record.getValue())));
                    }
                }

                // The list is sorted by name before caching, so the children appear in
                // alphabetical order.
                measurements.sort(DBUtils.nameComparator());
                setCache(measurements);
            }
            return getCachedObjects();
        }

        @Override
        public Influx2Measurement getObject(DBRProgressMonitor monitor, Influx2Database database, String name) throws DBException {
            return DBUtils.findObject(getAllObjects(monitor, database), name);
        }

    }

    class RetentionPolicyCache extends AbstractObjectCache<Influx2Database, Influx2RetentionPolicy> {

        @Override
        public List<Influx2RetentionPolicy> getAllObjects(DBRProgressMonitor monitor, Influx2Database database) throws DBException {
            if (!isFullyCached()) {
                List<Influx2RetentionPolicy> retentionPolicies = new ArrayList<>();
                final InfluxDBClient influxDB = Influx2Database.this.getDataSource().getDefaultContext(monitor, true).getClient();

                // Each call looks the bucket up again by name. A missing bucket raises DBException
                // before setCache runs, so the cache stays unpopulated and the next call retries.
                final Bucket bucket = influxDB.getBucketsApi().findBucketByName(Influx2Database.this.getName());
                if (bucket == null) {
                    throw new DBException("Bucket '" + Influx2Database.this.getName() + "' not found");
                }
                final List<BucketRetentionRules> retentionRules = bucket.getRetentionRules();

                for (BucketRetentionRules rule : retentionRules) {
                    String type = rule.getType().getValue();
                    // The durations are in seconds and are passed through unchanged, including
                    // null.
                    Integer rpDuration = rule.getEverySeconds();
                    Long shardGroupDuration = rule.getShardGroupDurationSeconds();

                    retentionPolicies.add(new Influx2RetentionPolicy(database, type, rpDuration, shardGroupDuration));
                }
                // Sorted with the same name comparator as the other caches before being stored.
                retentionPolicies.sort(DBUtils.nameComparator());
                setCache(retentionPolicies);
            }
            return getCachedObjects();
        }

        @Override
        public Influx2RetentionPolicy getObject(DBRProgressMonitor monitor, Influx2Database database, String name) throws DBException {
            return DBUtils.findObject(getAllObjects(monitor, database), name);
        }

    }
}
