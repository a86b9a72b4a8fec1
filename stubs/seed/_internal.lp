# bucket _internal: the server's own statistics; query\"log holds a backslash and a double quote in its name
runtime,host=influx01 go_goroutines=40i,heap_alloc_bytes=10485760i 1704067200000000000
writes,host=influx01,bucket=telegraf points_written=120i 1704067200000000000
runtime,host=influx01 go_goroutines=43i,heap_alloc_bytes=11010048i 1704067800000000000
writes,host=influx01,bucket=telegraf points_written=130i 1704067800000000000
runtime,host=influx01 go_goroutines=46i,heap_alloc_bytes=11534336i 1704068400000000000
writes,host=influx01,bucket=telegraf points_written=140i 1704068400000000000
query\"log,host=influx01 duration_ms=12i 1704067200000000000
