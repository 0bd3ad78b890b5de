/*
 * Mutable holder for a record id, three error codes and the names of fields that failed mandatory,
 * length and precision checks, with a getter and setter for each.
 */
package rule.function;

import java.util.ArrayList;
import java.util.List;

public class ErrorFieldsList {
	
	public Long id;
	
	public Long mandatoryErrorCode;
	
	public Long lengthErrorCode;
	
	public Long precisionErrorCode;

	/**
	 * The three lists start empty, so their getters return a non-null list unless a setter was
	 * given null. Each getter returns the stored list itself, so callers can add to it directly.
	 */
	public List<String> mandatoryFields = new ArrayList<String>();
	
	public List<String> lengthErrorFields = new ArrayList<String>();
	
	public List<String> precisionErrorFields = new ArrayList<String>();

	public Long getMandatoryErrorCode() {
		return mandatoryErrorCode;
	}

	public void setMandatoryErrorCode(Long mandatoryErrorCode) {
		this.mandatoryErrorCode = mandatoryErrorCode;
	}

	public Long getLengthErrorCode() {
		return lengthErrorCode;
	}

	public void setLengthErrorCode(Long lengthErrorCode) {
		this.lengthErrorCode = lengthErrorCode;
	}

	public Long getPrecisionErrorCode() {
		return precisionErrorCode;
	}

	public void setPrecisionErrorCode(Long precisionErrorCode) {
		this.precisionErrorCode = precisionErrorCode;
	}

	public List<String> getMandatoryFields() {
		return mandatoryFields;
	}

	/**
	 * Stores the given list reference, so later changes made by the caller show through this
	 * object.
	 */
	public void setMandatoryFields(List<String> mandatoryFields) {
		this.mandatoryFields = mandatoryFields;
	}

	public List<String> getLengthErrorFields() {
		return lengthErrorFields;
	}

	public void setLengthErrorFields(List<String> lengthErrorFields) {
		this.lengthErrorFields = lengthErrorFields;
	}

	public List<String> getPrecisionErrorFields() {
		return precisionErrorFields;
	}

	public void setPrecisionErrorFields(List<String> precisionErrorFields) {
		this.precisionErrorFields = precisionErrorFields;
	}
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
