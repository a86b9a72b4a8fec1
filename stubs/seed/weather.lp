# bucket weather: temperature (float), station_status (string), rain (boolean); oslo has no sensor tag
temperature,location=berlin,sensor=s1 celsius=3.5,humidity=81.0 1704067200000000000
temperature,location=berlin,sensor=s1 celsius=4.25,humidity=79.5 1704067800000000000
temperature,location=berlin,sensor=s1 celsius=5.0,humidity=78.0 1704068400000000000
temperature,location=berlin,sensor=s1 celsius=4.75,humidity=80.25 1704069000000000000
temperature,location=lisbon,sensor=s2 celsius=14.5,humidity=70.0 1704067200000000000
temperature,location=lisbon,sensor=s2 celsius=15.25,humidity=68.5 1704067800000000000
temperature,location=lisbon,sensor=s2 celsius=16.0,humidity=66.0 1704068400000000000
temperature,location=oslo celsius=-6.5,humidity=88.0 1704067200000000000
temperature,location=oslo celsius=-7.25,humidity=90.5 1704067800000000000
station_status,location=berlin,sensor=s1 state="ok" 1704067200000000000
station_status,location=berlin,sensor=s1 state="ok" 1704067800000000000
station_status,location=berlin,sensor=s1 state="maintenance" 1704068400000000000
station_status,location=lisbon,sensor=s2 state="ok" 1704067200000000000
station_status,location=lisbon,sensor=s2 state="degraded \"fan\"" 1704067800000000000
station_status,location=oslo state="offline" 1704067200000000000
rain,location=berlin,sensor=s1 raining=false 1704067200000000000
rain,location=berlin,sensor=s1 raining=true 1704067800000000000
rain,location=berlin,sensor=s1 raining=true 1704068400000000000
rain,location=lisbon,sensor=s2 raining=false 1704067200000000000
rain,location=lisbon,sensor=s2 raining=false 1704067800000000000
rain,location=oslo raining=true 1704067200000000000
