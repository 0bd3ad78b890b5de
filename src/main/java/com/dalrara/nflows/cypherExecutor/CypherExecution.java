/*
 * Runs one Cypher query with its parameters in a new transaction on the given database service and
 * collects every result row as a map. It can run directly through execute() or go to an executor
 * as a Callable, since call() only delegates. On success the transaction is committed. On any
 * exception it is logged, rolled back and rethrown, and in every case the transaction is closed.
 */
package com.dalrara.nflows.cypherExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.logging.Log;

public class CypherExecution implements Callable<List<Map<String, Object>>> {

	private Cypher cypher;

	private GraphDatabaseService graphDatabaseService;

	private Log log;

	public CypherExecution(Cypher cypher, GraphDatabaseService graphDatabaseService, Log log) {
		super();
		this.cypher = cypher;
		this.graphDatabaseService = graphDatabaseService;
		this.log = log;
	}

	@Override
	public List<Map<String, Object>> call() throws Exception {
		return execute();
	}

	public List<Map<String, Object>> execute() throws Exception {
		
		List<Map<String, Object>> resultSet = new ArrayList<>();
		
		// The transaction is opened outside the try, so a failure in beginTx propagates without
		// the rollback and close below.
		Transaction transaction = graphDatabaseService.beginTx();
		 
	    try {
	    	log.debug("Query ->"+cypher.getQuery()+" Params ->"+cypher.getParams());
	        Result result = transaction.execute(cypher.getQuery(), cypher.getParams());
	        
	        // All rows are drained into the list before commit, so the caller gets a complete list
	        // that does not depend on the closed transaction.
	        while ( result.hasNext() ) {
				resultSet.add(result.next());
	        }
	    	transaction.commit();
	    }catch(Exception e) {
	    	e.printStackTrace();
	    	log.error("Exeception while executing query ->", e);
	    	transaction.rollback();
	    	// Rethrowing lets a direct caller, or a Future's get(), see the failure.
	    	throw e;
	    }finally {
	    	transaction.close();
	    }
		return resultSet;
	}
}
