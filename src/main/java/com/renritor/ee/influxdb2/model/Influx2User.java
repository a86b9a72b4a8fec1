/*
 * Holds one InfluxDB user as a read-only metadata object under the data source. Its name, id,
 * status, OAuth id and self values are fixed at construction and shown by @Property getters in
 * that order.
 */
package com.renritor.ee.influxdb2.model;

import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class Influx2User implements DBSObject {
    private final Influx2DataSource dataSource;
    private final String id;
    private final String status;
    private final String oauthID;
    private final String self;
    private final String name;

    /**
     * The parameters take name before id, unlike the field order, so callers must pass arguments
     * in this order.
     */
    public Influx2User(Influx2DataSource dataSource, String name, String id, String status, String oauthId, String self)
    {
        this.dataSource = dataSource;
        this.name = name;
        this.id = id;
        this.status = status;
        this.oauthID = oauthId;
        this.self = self;
    }

    @Override
    public Influx2DataSource getDataSource()
    {
        return dataSource;
    }

    @Override
    public boolean isPersisted()
    {
        // Always reported as persisted, and getDescription gives null.
        return true;
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public Influx2DataSource getParentObject()
    {
        return dataSource;
    }

    @Property(viewable = true, order = 1)
    public String getName()
    {
        return name;
    }

    @Property(viewable = true, order = 2)
    public String getId()
    {
        return id;
    }

    @Property(viewable = true, order = 3)
    public String getStatus()
    {
        return status;
    }

    @Property(viewable = true, order = 4)
    public String getOauthID() {
        return oauthID;
    }

    @Property(viewable = true, order = 5)
    public String getSelf() {
        return self;
    }

    @Override
    public String toString()
    {
        // The user is displayed by its name, which is null if null was passed to the constructor.
        return name;
    }
}
