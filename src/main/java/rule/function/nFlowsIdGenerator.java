package rule.function;

import org.neo4j.procedure.Description;
import org.neo4j.procedure.UserFunction;

public class nFlowsIdGenerator {

    @UserFunction("rule.function.getnFlowsId")
    @Description("Returns the nFlowsId with NanoSeconds")
    public Number getnFlowsId() {
        // Within one thread, successive calls return strictly increasing values; concurrent calls
        // may still collide.
        long s = System.nanoTime();
        // busy-wait until the clock has moved past the start value
        while (s + 1 >= System.nanoTime()) {

        }

        return System.nanoTime();
    }
}
