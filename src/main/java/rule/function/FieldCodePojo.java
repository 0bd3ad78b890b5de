/*
 * Holder for a list of field codes and a map from names to string lists, both starting empty.
 * Getters return the stored collections themselves, and setters replace them by reference.
 */
package rule.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldCodePojo {
	
	private List<String> fieldCode = new ArrayList<String>();
	
	private Map<String, List<String>> fieldWithDataType = new HashMap<String, List<String>>();

	public List<String> getFieldCode() {
		return fieldCode;
	}

	public void setFieldCode(List<String> fieldCode) {
		this.fieldCode = fieldCode;
	}

	public Map<String, List<String>> getFieldWithDataType() {
		return fieldWithDataType;
	}

	public void setFieldWithDataType(Map<String, List<String>> fieldWithDataType) {
		this.fieldWithDataType = fieldWithDataType;
	}
}
