// Stand-in for the host application's API: gives the host's time-series chart its series from fetched rows.
package com.renritor.model.timeseries;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;

public interface TSDataProvider {

    void initData(DBDAttributeBinding[] metaData, Object[][] data) throws DBException;

    String getSeriesName();

    List<TSMeasurement> getMeasurements();

    List<TSProjection> getProjections(Object[][] data);

    List<TSPoint> getPoints(TSMeasurement measurement, TSProjection projection, Object[][] rowData) throws DBException;
}
