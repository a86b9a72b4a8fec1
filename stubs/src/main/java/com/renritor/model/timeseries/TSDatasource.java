// Stand-in for the host application's API: a data source that feeds the host's time-series chart.
package com.renritor.model.timeseries;

import org.jkiss.dbeaver.model.struct.DBSDataContainer;

public interface TSDatasource {

    TSDataProvider getTSDataProvider(DBSDataContainer container);
}
