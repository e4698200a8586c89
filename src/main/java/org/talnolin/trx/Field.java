package org.talnolin.trx;

import java.util.List;

import org.talnolin.types.FieldType;

import lombok.Data;

/**
 * Field vo of layout as Transaction
 */
@Data
public class Field {
	/**
	 * field name
	 */
	private String fieldName;
	/**
	 * field description 
	 */
	private String desc;
	/**
	 * field length
	 */
	private Integer size;
	/**
	 * decimal place
	 */
	private Integer precision;
	/**
	 * type of field
	 */
	private FieldType type; 
	/**
	 * java data type info. (String, Integer, Double, arrCount, arrObject)
	 */
	private String typeInfo;
	/**
	 * test value
	 */
	private String testValue;
	/**
	 * Required parameter
	 */
	private String required;
	/**
	 * max array count
	 */
	private Integer arrMax;
	
	/**
	 * array fields
	 */
	private List<Field> arrFields;
}


//[EOF]
