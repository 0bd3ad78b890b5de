/*
 * Public holder pairing a node id with a map of string lists; both fields start null.
 */
package rule.function;

import java.util.List;
import java.util.Map;

public class ErrorFields {
	
	public Long nodeId;
	
	public Map<String, List<String>> fieldWithDataType;

}
