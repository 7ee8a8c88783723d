package ixberia;

import java.util.Arrays;
import java.util.regex.Matcher;

public class StarOSNode {
	String hostname, ip;
	String[] fileDefinitions = new String[0];

	public StarOSNode(String hostname, String ip) {
		this.hostname = hostname;
		this.ip = ip;
	}

	public String getHostname() {
		return hostname;
	}

	public String getIp() {
		return ip;
	}

	public void setFileDefinitions(String[] fileDefinitions) {
		this.fileDefinitions = fileDefinitions;
	}

	/**
	 * The format of the schema whose prefix is the line's first fCol fields,
	 * each %var% turned into var and each plain field after the prefix into an
	 * empty field; null when no schema matches.
	 */
	public String getFileCfgForData(int fCol, String line) {
		String ld[] = line.split(",", -1);
		for (String def : fileDefinitions) {
			String format = Parsing.getSchemaFormat(def);
			if (format == null)
				continue;
			String fields[] = format.split(",", -1);
			int prefix = 0;
			while (prefix < fields.length
					&& !Parsing.varP.matcher(fields[prefix]).matches())
				prefix++;
			if (prefix != fCol
					|| !Arrays.equals(Arrays.copyOf(fields, fCol),
							Arrays.copyOf(ld, fCol)))
				continue;
			for (int i = fCol; i < fields.length; i++) {
				Matcher var = Parsing.varP.matcher(fields[i]);
				fields[i] = var.matches() ? var.group("var") : "";
			}
			return String.join(",", fields);
		}
		return null;
	}
}
