/*
 * Keeps a map from each allowed client address to a task's work directory. composeIPMap rebuilds
 * it from the configured tasks and getWorkDir reads it.
 */
package com.galvovex.enp.dataportal.util;

import com.galvovex.enp.dataportal.param.ConfigParam;
import com.galvovex.enp.dataportal.param.ParamReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 远程导入服务的访问地址与工作目录的对应
 */
public class IPUtil {
	private static Map<String, String> ipMap = new HashMap<String, String>();

	/**
	 * 由各任务的AllowIP(多个地址以逗号、分号或空白分隔)对应到任务的WorkDir
	 */
	public static void composeIPMap() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<ConfigParam> it = ParamReader.getParamReader().getParams().iterator(); it.hasNext();) {
			ConfigParam param = it.next();
			// Splits on runs of commas, semicolons and whitespace. A leading separator, as in "
			// a", yields an empty first element, which the length check skips.
			String[] ips = param.getAllowIPs().split("[,;\\s]+");
			for (int i = 0; i < ips.length; i++) {
				if (ips[i].length() > 0) {
					// When several tasks list one address, the task iterated last wins.
					map.put(ips[i], param.getWorkDir());
				}
			}
		}
		// The map is built in a local variable and assigned in one step, so it replaces all
		// earlier entries instead of adding to them.
		ipMap = map;
	}

	/**
	 * @return 允许该地址导入的任务的工作目录, 不允许时为null
	 */
	public static String getWorkDir(String ip) {
		return ipMap.get(ip);
	}
}
