package rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilder;
import org.neo4j.harness.Neo4jBuilders;

import com.dalrara.nflows.cypherExecutor.CypherExecutor;
import com.dalrara.nflows.server.framework.UserFunctions;

import rule.function.*;
import rule.procedure.*;

/**
 * One in-process Neo4j for the whole suite, with every class of the plug-in registered as the
 * server would load it, and the APOC classes whose functions and procedures its Cypher calls.
 */
public abstract class PluginTest {

	protected static final GraphDatabaseService db = start();

	private static GraphDatabaseService start() {
		Neo4jBuilder builder = Neo4jBuilders.newInProcessBuilder().withDisabledServer();
		for (Class<?> type : List.of(UserFunctions.class, CypherExecutor.class, Average.class, BusinessDate.class,
				Changed.class, ConvertDataType.class, Count.class, CreateRelationship.class, DataTypeValidation.class,
				Date.class, DifferenceDate.class, DifferenceNumber.class, Divide.class, Entity.class, HasValue.class,
				Left.class, Length.class, Lower.class, Max.class, Min.class, Multiply.class, nFlowsIdGenerator.class,
				Percent.class, Right.class, Round.class, StaticValidations.class, SubString.class, SumDate.class,
				SumNumber.class, Upper.class, Sequence.class, UniqueAcrossRecords.class, UpdateDropdown.class,
				UpdateRelationship.class, apoc.atomic.Atomic.class, apoc.number.Numbers.class,
				apoc.text.Strings.class, apoc.convert.Convert.class)) {
			builder = builder.withProcedure(type).withFunction(type);
		}
		Neo4j neo4j = builder.build();
		Runtime.getRuntime().addShutdownHook(new Thread(neo4j::close));
		return neo4j.defaultDatabaseService();
	}

	@BeforeEach
	void clearGraph() {
		rows("MATCH (n) DETACH DELETE n");
	}

	/** Runs the Cypher in a transaction of its own; params are name, value, name, value, ... */
	protected static List<Map<String, Object>> rows(String cypher, Object... params) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		return db.executeTransactionally(cypher, map, result -> result.stream().collect(Collectors.toList()));
	}

	/** The first column of the first row */
	protected static Object value(String cypher, Object... params) {
		return rows(cypher, params).get(0).values().iterator().next();
	}

	/** The first column of the first row, a list */
	@SuppressWarnings("unchecked")
	protected static List<Object> list(String cypher, Object... params) {
		return (List<Object>) value(cypher, params);
	}
}
