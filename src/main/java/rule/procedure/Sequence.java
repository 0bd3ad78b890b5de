/*
 * Advances a numeric counter stored on a Sequence node and returns the new value as one row. The
 * trimmed id is converted with toInteger and matched against nflowsId. An unset
 * sequenceLastGeneratedNo is seeded first, then apoc.atomic.update adds sequenceIncrementBy,
 * retrying up to 10 times, and newValue is parsed into a Long. A null or blank id skips the query
 * and still yields one row, whose out is null.
 */
package rule.procedure;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class Sequence {
	@Context
	public Transaction transaction;
	
	@Procedure(value = "rule.procedure.sequence", mode = Mode.WRITE)
	@Description("returns the updated sequence value")
	public Stream<Output> sequence(@Name("Sequence Name") String sequenceId) {
		Number response = null;
		if(sequenceId != null && !sequenceId.trim().isEmpty()) {
			Map<String, Object> params = Collections.singletonMap("sequenceId", sequenceId.trim());
			// Seeding with start minus increment makes the first call return the start value: with
			// sequenceStartFrom 100 and sequenceIncrementBy 5 the property becomes 95, and the
			// atomic update yields 100.
			String cypher = "MATCH (s:Sequence{nflowsId:toInteger($sequenceId)}) SET s.sequenceLastGeneratedNo = coalesce(s.sequenceLastGeneratedNo, (s.sequenceStartFrom - s.sequenceIncrementBy)) WITH s\r\n" + 
					"CALL apoc.atomic.update(s, 'sequenceLastGeneratedNo', 'n.sequenceLastGeneratedNo + n.sequenceIncrementBy', 10) YIELD oldValue, newValue\r\n" + 
					"RETURN oldValue, newValue;";
			
			try (Result result = transaction.execute(cypher, params)) {
				while (result.hasNext()) {
					Map<String, Object> row = result.next();
					// If more than one node matches, the value from the last row read is kept.
					if (row.get("newValue") != null && !row.get("newValue").toString().trim().isEmpty()) {
						response = getValue("newValue",row);
					}
				}
			}	
		}
		return Stream.of(new Output(response));
	}
	
	private Number getValue(String key, Map<String, Object> row) {
		Number returnValue = null;
		if(row.containsKey(key) && row.get(key) != null && !row.get(key).toString().trim().isEmpty()) {
			returnValue = Long.parseLong(row.get(key).toString().trim());                                                                                                                 
		}
		return returnValue;
	}

	public static class Output {
	    public Number out;
	 
	    public Output(Number out) {
	        this.out = out;
	    }
	}
}
