package org.talnolin.trx;

import lombok.Data;

/**
 * request/response data length 
 */
@Data
public class Length {
	/**
	 * request data length
	 */
	private Integer req;
	/**
	 * response data length
	 */
	private Integer res;
}


//[EOF]
