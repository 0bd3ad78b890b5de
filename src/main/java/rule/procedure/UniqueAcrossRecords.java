/*
 * Two read procedures that each return distinct entries, one Output row per entry. The Cypher
 * variant prefers the given values list and runs the supplied query, with fieldsParam as its
 * parameters, only when that list is null or empty. The condition variant returns the distinct
 * values unless condition is explicitly false.
 */
package rule.procedure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class UniqueAcrossRecords {
	@Context
	public Transaction transaction;
	
	@Procedure(value = "rule.procedure.uniqueAcrossRecordsCypher")
	@Description("returns the unique results based on the fields provided")
	public Stream<Output> uniqueAcrossRecords(@Name("values") List<Object> values,@Name("cypher") String cypher,@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		Map<String, Object> param;
		if(values != null && values.size() > 0) {
			return values.stream().distinct().map(data->new Output(data));
		}else if(cypher != null && !cypher.trim().isEmpty()) {
			param = new HashMap<>();
			if(fieldsParameter != null) {
				param = fieldsParameter;
			}
			try (Result result = transaction.execute(cypher, param)) {
				// The rows are collected into a list before the try block closes the Result, so
				// the returned stream never reads from a closed result; distinct compares whole
				// row maps, so rows with equal column values collapse into one.
				return result.stream().collect(Collectors.toList()).stream().distinct().map(data->new Output(data));
			}
		}
		return Stream.empty();
	}
	
	@Procedure(value = "rule.procedure.uniqueAcrossRecordsCondition")
	@Description("returns the unique results based on the fields provided")
	public Stream<Output> uniqueAcrossRecords(@Name("values") List<Object> values,@Name("condition") Boolean condition) {
		// A null condition counts as true.
		if(values != null && values.size() > 0 && (condition == null || condition)) {
			return values.stream().distinct().map(data->new Output(data));
		}else {
			return Stream.empty();
		}
	}

	public static class Output {
	    public Object out;
	 
	    public Output(Object out) {
	        this.out = out;
	    }
	}
}
