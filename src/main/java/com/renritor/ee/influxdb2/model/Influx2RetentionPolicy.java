/*
 * Holds one retention policy of an Influx2Database as a read-only metadata object whose values are
 * fixed at construction and shown through @Property getters in the order name, duration, shard
 * group duration. The data source is read from the parent database on each call rather than
 * stored.
 */
package com.renritor.ee.influxdb2.model;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class Influx2RetentionPolicy implements DBSObject {
    private static final Log log = Log.getLog(Influx2RetentionPolicy.class);

    private final Influx2Database database;
    private final String type;
    private final Integer duration;
    private final Long shardGroupDuration;

    public Influx2RetentionPolicy(Influx2Database database, String type, Integer rpDuration, Long shardGroupDuration)
    {
        this.database = database;
        this.type = type;
        this.duration = rpDuration;
        this.shardGroupDuration = shardGroupDuration;
    }

    @Override
    public Influx2DataSource getDataSource()
    {
        // Delegates to the parent, so a null database passed to the constructor makes this call
        // fail.
        return database.getDataSource();
    }

    @Override
    public boolean isPersisted()
    {
        return true;
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public Influx2Database getParentObject()
    {
        return database;
    }

    @Property(viewable = true, order = 1)
    public String getName()
    {
        // The type argument serves as the name, and toString returns the same value.
        return type;
    }

    @Property(viewable = true, order = 2)
    public Integer getDuration()
    {
        return duration;
    }

    @Property(viewable = true, order = 3)
    public Long getShardGroupDuration()
    {
        return shardGroupDuration;
    }


    @Override
    public String toString()
    {
        return type;
    }
}
