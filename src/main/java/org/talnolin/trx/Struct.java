package org.talnolin.trx;

import java.util.List;

import lombok.Data;

/**
 * Structure class for transaction
 * 
 * data size/structure for request/response
 */
@Data
public class Struct {

	/**
	 * request data
	 */
	private List<String> req;
	/**
	 * response data
	 */
	private List<String> res;
}


//[EOF]
