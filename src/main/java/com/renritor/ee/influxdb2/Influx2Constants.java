/*
 * Shared keys and defaults for the InfluxDB 2 connector: provider property names read from
 * connection settings, the Flux time column label and text time pattern used when charting, the
 * object type for measurements, and default timeouts. Influx2DataSourceProvider, Influx2Utils and
 * Influx2TimeSeriesDataProvider read these values.
 */
package com.renritor.ee.influxdb2;

import com.renritor.ee.influxdb2.model.Influx2Measurement;

import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.impl.struct.AbstractObjectType;
import org.jkiss.dbeaver.model.struct.DBSObjectType;

public class Influx2Constants {

    /**
     * Read by Influx2DataSourceProvider.getConnectionURL; a true value selects https, and an
     * absent value means http.
     */
    public static final String PROP_USE_SSL = "@dbeaver-influxdb.use.ssl";
    public static final String PROP_DEFAULT_CL = "@dbeaver-default.consistency.level@";

    public static final String PROP_INFLUX_TOKEN = "influx.token";
    /**
     * Fallback organization, used by Influx2Utils.getOrganization only when the connection's
     * server name is empty.
     */
    public static final String PROP_ORG = "influx.org";

    public static final String PROP_CONNECT_TIMEOUT = "influxdb.timeout.connect";
    public static final String PROP_READ_TIMEOUT = "influxdb.timeout.read";
    public static final String PROP_WRITE_TIMEOUT = "influxdb.timeout.write";

    public static final String PROP_TRUST_SELF_SIGNED = "influxdb.trust.self.signed";

    public static final String SYS_DATABASE_NAME = "_internal";

    /**
     * Label of the Flux column holding each record's timestamp; getPoints throws if a result lacks
     * it.
     */
    public static final String FIELD_NAME_TIME = "_time";
    /**
     * Pattern for time cells that arrive as text; the quoted Z is matched as literal text, not
     * parsed as a zone.
     */
    public static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"; //$NON-NLS-1$

    public static final DBSObjectType TYPE_MEASUREMENT = new AbstractObjectType("Measurement", "InfluxDB Measurement", DBIcon.TREE_TABLE, Influx2Measurement.class);

    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    public static final int DEFAULT_READ_TIMEOUT = 60000;
    public static final int DEFAULT_WRITE_TIMEOUT = 10000;


}
