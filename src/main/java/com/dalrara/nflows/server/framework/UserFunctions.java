/*
 * Neo4j user functions for checking values, keeping a shared counter, flattening a node's header
 * properties into a map, and encrypting text with AES. Both date checks delegate to
 * isValidDateAndDateTimeWithFormat, which succeeds when the whole string parses with the pattern.
 * The counter is a static field shared by all callers in the JVM and is accessed only under the
 * class lock.
 */
package com.dalrara.nflows.server.framework;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.math.NumberUtils;
import org.neo4j.graphdb.Node;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class UserFunctions {
	
	/**
	 * Stays null until initCounter or incrementCounter sets it.
	 */
	static Number counter;
	
	// Placeholder for the 32-byte AES key
	private static final byte[] key = new byte[32];
	
	@UserFunction
    @Description("Return it is number or not")
    public boolean isNumber(@Name("Object") Object param){ 
		// "12.5" gives true, "abc" gives false, and null gives false without calling toString.
		return param != null && NumberUtils.isParsable(param.toString());
    }
	
	@UserFunction
    @Description("Return it is valid date or not")
    public boolean isValidDate(@Name("String") String param){
		// Uses a fixed date-only pattern of day, abbreviated month name and four-digit year.
		if(param != null && param.length() != 0)
			return isValidDateAndDateTimeWithFormat(param, "dd-MMM-yyyy", false);
		return false;
    }
	
	@UserFunction
    @Description("Return it is valid dateTime or not")
    public boolean isValidDateWithFormat(@Name("String") String param, @Name("String") String format){
		// The caller's pattern is parsed as a date-time, so a date-only pattern fails because
		// LocalDateTime needs time fields.
		if(param != null && param.length() != 0)
			return isValidDateAndDateTimeWithFormat(param, format, true);
		return false;
    }
	
	@Description("Return it is valid date/dateTime or not")
    public boolean isValidDateAndDateTimeWithFormat(@Name("String") String param, @Name("String") String format, @Name("Boolean") Boolean isDateAndTime){
		if(param != null && param.length() != 0) {
			try {
				DateTimeFormatterBuilder formatBuilder = new DateTimeFormatterBuilder().appendPattern(format);
				// Appends an optional fraction of one to nine digits after a dot. A null flag
				// fails on unboxing inside the try and yields false.
				if(isDateAndTime)
					LocalDateTime.parse(param, formatBuilder.appendPattern("[.SSSSSSSSS][.SSSSSSSS][.SSSSSSS][.SSSSSS][.SSSSS][.SSSS][.SSS][.SS][.S]").toFormatter());
				else
					LocalDate.parse(param, formatBuilder.toFormatter());
				return true;
			}catch(Exception e) {
				return false;
			}
		}
		return false;
    }
	
	@UserFunction
    @Description("Set Global Variable")
    public Number initCounter(@Name("Number") Number param) {
    	synchronized (UserFunctions.class) {
    		// The Number is stored as passed, so its type is whatever the caller supplied.
    		counter = param;
    		return counter;
    	}
    }
	
    @UserFunction
    @Description("Updating the given value with the global value and return the global value")
    public Number incrementCounter(@Name("Number") Number param) {
    	synchronized (UserFunctions.class) {
    		// A counter that was never set starts from 0
    		counter = (counter == null ? 0 : counter.intValue()) + param.intValue();
    		return counter;
    	}
    }
    
    @UserFunction
    public Map<String, Object> formValues(@Name("Node") Node node) {

        Map<String, Object> finalList = new HashMap<>();

        // headersList must be a String array. Each header has every "_stg" removed, and the node's
        // property under that name is copied, or null if absent, so every header yields a key.
        String[] headerListArray = (String[]) node.getProperty("headersList");

        for (String headerField : headerListArray) {
            if (node.hasProperty(headerField.replace("_stg", ""))) {
                finalList.put(headerField.replace("_stg", ""), node.getProperty(headerField.replace("_stg", "")));
            }
            else {
                finalList.put(headerField.replace("_stg", ""), null);
            }
        }

        return finalList;
    }
    
    @UserFunction("rule.function.Encryption")
    @Description("Return encrypted string")
    public String Encrypt(@Name("String") String param){
    	String lstrReturnValue = "";
    	try {
			// Empty input returns "". A null input throws inside the try and also returns "".
			if(param.length() >0) {
				// Generate AES Key From 32 Byte Key
				SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
				
				// Encrypt the input text
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);	
		    	byte[] encryptedTextBytes = cipher.doFinal(param.getBytes("UTF-8"));
		    	lstrReturnValue =Base64.getEncoder().encodeToString(encryptedTextBytes);
			}
		} catch (Exception e) {
			lstrReturnValue ="";
		}
    	return lstrReturnValue;
    }
}
