class=PieChart
query=SELECT AVG(cpubusy), node_hostname FROM mos.EMS_system_sysSch1 GROUP BY node_hostname
title=Average CPU busy per gateway
width=500
height=400
outputFile=cpu_pie.png
