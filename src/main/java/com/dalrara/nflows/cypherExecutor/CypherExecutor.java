/*
 * Neo4j procedure com.cypher.runInBatches runs a Cypher query once per batch of ids and returns
 * all rows in a single ResultSet. When batchSettings has a batchQuery and the query contains "
 * $batchIds ", the batch query is first rewritten into a count to tune the batch size. It is then
 * run to collect "batchId" values, which are grouped into lists of batchSize and passed in as the
 * batchIds parameter. Otherwise the query runs once with batchIds [1]. Each batch runs through
 * CypherExecution in its own transaction. Every shown call passes spanThread false, so batches run
 * one after another on the calling thread.
 */
package com.dalrara.nflows.cypherExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.logging.Log;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class CypherExecutor {
	@Context
    public Transaction transaction;
	@Context
    public GraphDatabaseService graphDatabaseService;
	@Context
    public Log log;

    @Procedure(name = "com.cypher.runInBatches", mode = Mode.WRITE)
    @Description("Execute Cypher in batches")
    public Stream<ResultSet> executeCypher(@Name("cypherQuery") String query, @Name("params") Map<String, Object> params, @Name("batchSettings") Map<String, Object> batchSettings) throws InterruptedException, ExecutionException, Exception {
    	
    	// Half the available processors, at least 1: 8 cores gives 4 and 1 core gives 1. This sets
    	// both the pool size and the batch size adjustment.
    	int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors()/2);
    	log.debug("Thread Count ->"+threadCount);
    	
    	ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
    	
    	List<Future<List<Map<String, Object>>>> submittedTasks = new ArrayList<>();
	    
	    List<Map<String, Object>> resultSet = new ArrayList<>();
	    
	    ResultSet streamResult = new ResultSet();
	    
	    // The default is 1000. The value is parsed from its string form, so 500 and "500" both
	    // work, while "5.5" throws NumberFormatException.
	    int batchSize = batchSettings.containsKey("batchSize") ? Integer.parseInt(batchSettings.get("batchSize").toString()) : 1000;
	    String batchQuery = batchSettings.containsKey("batchQuery") ? batchSettings.get("batchQuery").toString() : "";
	    
	    Result batchResult = null;
	    
	    List<Long> batchIds = new ArrayList<>();
	    
	    // The spaces around $batchIds must be there, so a query with "$batchIds)" takes the
	    // single-run branch.
	    if(batchQuery.length() != 0 && query.contains(" $batchIds ")) {
	    	
	    	batchSize = compareBatchSizeAgainstRecordSize(batchQuery, params, batchSize, threadCount);
	    	
	    	log.debug("BatchSize -> "+batchSize+" Batch Query -> "+batchQuery);
	    	
	    	// Every row must have a "batchId" column whose string form parses as a long.
	    	batchResult = transaction.execute(batchQuery, params);
	    	
	    	while(batchResult.hasNext()) {
	    		// The size is checked before the next id is added, so a full batch goes out only
	    		// when another row follows. With 2500 ids and size 1000, two batches run here and
	    		// the last 500 run after the loop.
	    		if(batchIds.size() == batchSize) {
	    			Map<String, Object> cypherParams = new HashMap<>();
			    	cypherParams.putAll(params);
			    	cypherParams.put("batchIds", batchIds);
			    	try {
				    	// Interrupted and execution exceptions are only logged, so later batches
				    	// still run; any other exception aborts the procedure.
				    	executeInBatch(query, cypherParams, submittedTasks, executorService, false);
				    }catch(InterruptedException e){
				    	e.printStackTrace();
				    	log.error("Thread Interrupted", e);
				    }catch(ExecutionException e){
				    	e.printStackTrace();
				    	log.error("Exception while returing result ", e);
				    }catch(Exception e){
				    	e.printStackTrace();
				    	log.error("Exception while executing rule in sequence batch ", e);
				    	throw e;
				    }
			    	// A new list is created rather than cleared, so the list already placed in the
			    	// previous batch's parameter map stays unchanged.
			    	batchIds = new ArrayList<>();
	    		}
	    		batchIds.add(Long.parseLong(batchResult.next().get("batchId").toString()));
	    	}
	    }else {
	    	// Without a batch query, the single id 1 makes the block below run the query exactly
	    	// once.
	    	batchIds.add(1L);
	    }
	    
	    // The list is empty only when the batch query returned no rows; then the main query never
	    // runs and an empty result is streamed.
	    if(!batchIds.isEmpty()) {
	    	try {
		    	Map<String, Object> cypherParams = new HashMap<>();
		    	cypherParams.putAll(params);
		    	cypherParams.put("batchIds", batchIds);
		    	executeInBatch(query, cypherParams, submittedTasks, executorService, false);
		    }catch(InterruptedException e){
		    	e.printStackTrace();
		    	log.error("Thread Interrupted", e);
		    }catch(ExecutionException e){
		    	e.printStackTrace();
		    	log.error("Exception while returing result ", e);
		    }catch(Exception e){
		    	e.printStackTrace();
		    	log.error("Exception while executing rule in sequence batch ", e);
		    	throw e;
		    }
	    }
	    
	    try {
		    // Futures are read in submission order, so rows come back batch by batch in order.
		    for(Future<List<Map<String, Object>>> future : submittedTasks) {
		    	List<Map<String, Object>> result = future.get();
		    	resultSet.addAll(result);
		    }
		    streamResult.setResult(resultSet);
    	}catch(Exception e) {
    		e.printStackTrace();
	    	log.error("Exception while streaming result", e);
	    	throw e;
    	}finally {
    		// Shutting down in finally releases the pool whether or not collecting results failed.
    		executorService.shutdown();
    	}
    	
    	return Stream.of(streamResult);
    }

    private void executeInBatch(String query, Map<String, Object> params, List<Future<List<Map<String, Object>>>> submittedTasks, ExecutorService executorService, boolean spanThread) throws InterruptedException, ExecutionException, Exception {
    	Cypher cypher = new Cypher(query, params);
    	CypherExecution cypherExecution = new CypherExecution(cypher, graphDatabaseService, log);
    	// With true, the task would go to the pool and return at once. With false, it runs now and
    	// its rows are wrapped in a completed future, so both paths are read the same way.
    	if(spanThread) {
    		Future<List<Map<String, Object>>> task = executorService.submit(cypherExecution);
    		submittedTasks.add(task);
    	}else {
    		submittedTasks.add(CompletableFuture.completedFuture(cypherExecution.execute()));
    	}
    }
    
    private int compareBatchSizeAgainstRecordSize(String batchQuery, Map<String, Object> params, int batchSize, int threadCount) {
    	long recordSize = 0;
    	// Every exact "Id(" becomes "count(", so the query returns a row count in its batchId
    	// column.
    	batchQuery = batchQuery.replace("Id(", "count(");
    	
    	Result batchSizeResult = transaction.execute(batchQuery, params);
    	
    	// Only the last row's value is kept.
    	while(batchSizeResult.hasNext()) {
    		recordSize = Long.parseLong(batchSizeResult.next().get("batchId").toString());
    	}
    	
    	// A count that fits in one batch but exceeds the thread count is spread over threadCount
    	// batches: 900 records, size 1000 and 4 threads give 225. With integer division, 10
    	// records and 4 threads give size 2, which is 5 batches.
    	if(recordSize > 0 && recordSize <= batchSize && recordSize > threadCount) {
    		batchSize = (int) (recordSize/threadCount);
    	}
    	return batchSize;
    }
}
