/*
 * Carries query result rows, one column-to-value map per row, in a public settable field.
 */
package com.dalrara.nflows.cypherExecutor;

import java.util.List;
import java.util.Map;

public class ResultSet {

	public List<Map<String, Object>> result;

	public void setResult(List<Map<String, Object>> result) {
		this.result = result;
	}
}
