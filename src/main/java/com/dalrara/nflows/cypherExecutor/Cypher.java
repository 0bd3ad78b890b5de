/*
 * Holds a Cypher query string and its named parameters, set once by the constructor and read
 * through getters.
 */
package com.dalrara.nflows.cypherExecutor;

import java.util.Map;

public class Cypher {

	private String query;

	private Map<String, Object> params;

	public Cypher(String query, Map<String, Object> params) {
		super();
		this.query = query;
		this.params = params;
	}

	public String getQuery() {
		return query;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
