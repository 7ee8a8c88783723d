class=BarChart
query=SELECT MAX(uptime), 'uptime', node_hostname FROM mos.EMS_system_sysSch1 GROUP BY node_hostname ORDER BY node_hostname
title=Uptime per gateway
rangeText=Uptime
width=640
height=480
outputFile=uptime_bar.png
threshold=500
