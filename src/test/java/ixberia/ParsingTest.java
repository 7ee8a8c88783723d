/*
 * Unit tests that call Parsing and StarOSNode directly on the example configs and counters file,
 * with paths relative to the working directory.
 */
package ixberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class ParsingTest {

	@Test
	public void schemaLinesOfFileNBecomeTypedTables() throws Exception {
		// File 1's schema lines are merged across both configs and then typed from counters.txt:
		// the second %bytes% becomes bytes2 with the same BIGINT type, and the schema with no name
		// prefix becomes miscSch1.
		assertEquals(Arrays.asList("CREATE DATABASE IF NOT EXISTS mos",
				"CREATE TABLE IF NOT EXISTS mos.node (hostname VARCHAR(64) PRIMARY KEY, mgmt_ip VARCHAR(64))",
				"CREATE TABLE IF NOT EXISTS mos.EMS_system_sysSch1 (`node_hostname` VARCHAR(64), `epochtime` BIGINT,"
						+ " `localdate` INT, `uptime` INT, `cpubusy` DECIMAL(5,2))",
				"CREATE TABLE IF NOT EXISTS mos.EMS_card_cardSch1 (`node_hostname` VARCHAR(64), `epochtime` BIGINT,"
						+ " `card` VARCHAR(64), `cpubusy` DECIMAL(5,2), `memused` INT)",
				"CREATE TABLE IF NOT EXISTS mos.EMS_port_portSch1 (`node_hostname` VARCHAR(64), `epochtime` BIGINT,"
						+ " `port` VARCHAR(64), `bytes` BIGINT, `bytes2` BIGINT)",
				"CREATE TABLE IF NOT EXISTS mos.miscSch1 (`node_hostname` VARCHAR(64), `epochtime` BIGINT, `uptime` INT)"),
				Parsing.createDBTables(Parsing.unifyFileConfig(1, "example/configs"), "example/counters.txt"));
	}

	@Test
	public void firstDataColumnIsTheFirstNumber() {
		assertEquals(3, Parsing.getFirstDataColumn("EMS,system,sysSch1,1600000000,20200913"));
		assertEquals(0, Parsing.getFirstDataColumn("EMS,system"));
	}

	@Test
	public void dataLineFindsItsSchemaFormat() throws Exception {
		StarOSNode node = Parsing.getStarOSNodes("example/configs/gw-b.cfg");
		node.setFileDefinitions(Parsing.getFileConfig(1, new File("example/configs/gw-b.cfg")).split("\n"));
		String line = "EMS,port,portSch1,1600000000,1/10,rx,1000,2000";
		// The first three fields EMS,port,portSch1 match the schema prefix, the plain rx field
		// becomes empty, and both %bytes% stay bytes. No gtpc schema exists, so that line gives
		// null.
		assertEquals("EMS,port,portSch1,epochtime,port,,bytes,bytes", node.getFileCfgForData(3, line));
		assertEquals("epochtime,uptime", node.getFileCfgForData(0, "1600000000,1005"));
		assertNull(node.getFileCfgForData(3, "EMS,gtpc,gtpcSch1,1600000000,5"));
	}
}
