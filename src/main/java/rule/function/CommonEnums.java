/*
 * Each constant pairs a node property or label name with an associated value, exposed read-only
 * through getProperty and getValue.
 */
package rule.function;

public enum CommonEnums {
	NUMBERVALIDATION("msgTextCode", "ERR_888"),
	DATALOADID("nflowsId", ""),
    DATALOADLABEL("DataLoad", "DataLoad"),
    MESSAGELABEL("Messages", "Messages"),
    DATALOADNFLOWSID("dataLoadnflowsID", "");

    private String nodeProperty = "";
    private String value = "";

    CommonEnums(String property, String value) {
        this.nodeProperty = property;
        this.value = value;
    }

    public String getProperty() {
        return nodeProperty;
    }
    public String getValue() {
        return value;
    }
}
