class=ClassicDatasetPieChart
query=SELECT SUM(bytes) AS bytes, SUM(bytes2) AS bytes2 FROM mos.EMS_port_portSch1
title=Port bytes
width=500
height=400
outputFile=port_bytes.png
