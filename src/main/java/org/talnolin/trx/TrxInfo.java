package org.talnolin.trx;

import java.util.List;

import lombok.Data;

/**
 * Layout of one transaction, read from json03/trx_*.json
 */
@Data
public class TrxInfo {
	/**
	 * transaction code (trx_code), "API" for the message header
	 */
	private String code;
	/**
	 * REST path after apiAgent.urlVersion
	 */
	private String path;
	/**
	 * REST method: GET/POST
	 */
	private String method;
	private Length length;
	private List<Field> reqFields;
	private List<Field> resFields;
}


//[EOF]
