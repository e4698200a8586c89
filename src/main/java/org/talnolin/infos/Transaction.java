/*
 * Parses a fixed-width request and builds the matching fixed-width reply. The constructor splits
 * the request into header and body using the "API" layout's request length, reads trx_code from
 * the parsed header to choose the body layout, and turns the body into JSON. setResponse turns the
 * JSON reply back into a body stream, builds a response header from values in the request header,
 * and joins the two with a recomputed length field. When either step throws, setErrResHdrStream
 * replaces the reply with a header-only error stream. Both response methods read reqHdrNode, so
 * they depend on the constructor having parsed the header.
 */
package org.talnolin.infos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.talnolin.mapper.JsonMapper;
import org.talnolin.trx.Field;
import org.talnolin.trx.TrxInfo;
import org.talnolin.types.FieldType;
import org.talnolin.utils.TainStringTools;

import lombok.Data;

/**
 * A fixed-width request message split into header and body, converted to JSON, and the matching
 * fixed-width response built from the JSON reply.
 */
@Data
public class Transaction {
	private static final Logger log = LoggerFactory.getLogger(Transaction.class);
	
	// properties
	private Environment env;
	
	// switches
	private boolean flgSplitPrint = false;
	/**
	 * Set by setErrResHdrStream when a header-only error reply replaces the normal one.
	 */
	private boolean flgError = false;
	
	// information
	private TrxInfo trxHdr;
	/**
	 * Body layout, looked up by the trx_code read from the request header.
	 */
	private TrxInfo trxInfo;
	
	// streams
	private String reqHdrStream;
	private ObjectNode reqHdrNode;
	private ObjectNode resHdrNode;
	private String resHdrStream;
	private String code;
	private String reqStream;
	private String resStream;
	
	private String reqStrJson;
	private String resStrJson;
	
	private JsonNode reqNode;
	private JsonNode resNode;
	
	private String reqHdrReqStream;
	private String resHdrResStream;
	
	/**
	 * Byte lengths in EUC-KR, which can exceed the character count when the text holds multibyte
	 * characters.
	 */
	private int lenReqHdrReqStream;
	private int lenResHdrResStream;
	
	public Transaction(String reqHdrReqStream, Environment env) {
		super();
		try {
			
			this.env = env;
			// Boolean.valueOf of a missing property gives false, so the split logging stays off
			// unless the property is set to true.
			flgSplitPrint = Boolean.valueOf(this.env.getProperty("Transaction.split.print"));
			String reqres = "REQ";
	
			this.reqHdrReqStream = reqHdrReqStream;
			if (Boolean.TRUE && this.flgSplitPrint) log.info("------------------ 0 --------------");
			if (Boolean.TRUE && this.flgSplitPrint) log.info("({}) [{}]", this.reqHdrReqStream.length(), this.reqHdrReqStream);
			
			if (Boolean.TRUE && this.flgSplitPrint) log.info("------------------ 1 --------------");
			this.trxHdr = JsonMapper.getTrxInfo("API");
			// reqSize is used as a character index for substring, not a byte count. For example, a
			// value of 40 makes characters 0 to 39 the header and everything after them the body.
			int reqSize = this.trxHdr.getLength().getReq();
			if (Boolean.TRUE && this.flgSplitPrint) log.info("------------------ 2 --------------");
			this.reqHdrStream = this.reqHdrReqStream.substring(0, reqSize);
			this.reqStream = this.reqHdrReqStream.substring(reqSize);
			if (Boolean.TRUE && this.flgSplitPrint) log.info("------------------ 3 --------------");
			this.reqHdrNode = JsonMapper.getNodeFromHdrStream(reqres, this.reqHdrStream);
			this.code = this.reqHdrNode.get("trx_code").asText();
			
	        // The body layout depends on the header's trx_code, so the header must be parsed
	        // before the body.
	        this.trxInfo = JsonMapper.getTrxInfo(this.code);
	                
		    if (Boolean.TRUE && this.flgSplitPrint) {
				int size;
		        StringBuffer sb = new StringBuffer("\n------- API Header -------\n");
		        int offset = 0;
		        // Each header field takes getSize characters starting at a running offset, in
		        // layout order, so the field values are printed in sequence.
		        for (Field fld : this.trxHdr.getReqFields()) {
		            String fldName = fld.getFieldName();
		            size = fld.getSize();
		            String fldValue = this.reqHdrStream.substring(offset, offset + size);
		            sb.append(String.format("\t%s(%d)\t\t: [%s]\n", fldName, size, fldValue));
		            offset += size;
		        }
		        log.info(sb.toString());            
		    }
			
			if (Boolean.TRUE && this.flgSplitPrint) {
				int size;
				StringBuffer sb = new StringBuffer(String.format("\n------- Request %s -------\n", this.code));
		        int offset = 0;
		        for (Field fld: this.trxInfo.getReqFields()) {
		            // An ARROBJ field has no width of its own. Its sub-fields repeat arrMax times,
		            // so an arrMax of 3 with sub-fields of 5 and 10 characters consumes 45
		            // characters.
		            if (fld.getType() != FieldType.ARROBJ) {
		                String fldName = fld.getFieldName();
		                size = fld.getSize();
		                String fldValue = this.reqStream.substring(offset, offset + size);
		                sb.append(String.format("\t%s(%d)\t\t: [%s]\n", fldName, size, fldValue));
		                offset += size;
		            } else {
						String fldName;
		                for (int i = 0; i < fld.getArrMax(); i++) {
		                    for (Field arrFld : fld.getArrFields()) {
		                        fldName = arrFld.getFieldName();
		                        size = arrFld.getSize();
		                        String fldValue = this.reqStream.substring(offset, offset + size);
		                        sb.append(String.format("\t\t[%d] %s(%d)\t\t: [%s]\n", i, fldName, size, fldValue));
		                        offset += size;
		                    }
		                }
		            }
		        }
		        log.info(sb.toString());
			}
	        
			if (Boolean.TRUE && this.flgSplitPrint) log.info("------------------ 4 --------------");
			// The body is converted using the layout for this code in its REQ direction.
			this.reqNode = JsonMapper.streamToJson(this.code, reqres, this.reqStream);
			this.reqStrJson = this.reqNode.toString();

			if (Boolean.TRUE && this.flgSplitPrint) log.info("------------------ 5 --------------");
			// getBytes with a charset name can throw an UnsupportedEncodingException, which the
			// catch below handles.
			this.lenReqHdrReqStream = this.reqHdrReqStream.getBytes("EUC-KR").length;
			
			if (Boolean.TRUE) {
				System.out.println("-------------------------------- " + this.code + " REQ > --------------------------------");
				System.out.printf(">>>>> REQ STREAM: (%d)[%s]\n", this.lenReqHdrReqStream, this.reqHdrReqStream);
				System.out.printf(">>>>> REQ JSON: %s\n", this.reqStrJson);
				System.out.printf(">>>>> REQ JSON: %s\n", this.reqNode.toPrettyString());				
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse failure replaces the reply with an error header whose filler is "1".
			this.setErrResHdrStream("1");
			log.info("API-REQ-PARSE-ERROR: api req parsing error... : {}", this.resHdrResStream);        	            
		}
	}

	/**
	 * Converts the JSON reply into the fixed-width body, builds a response header echoing the
	 * request's sys_type, trx_code and usr_key, and stores the combined stream.
	 */
	public void setResponse(HttpInfo httpInfo) {
		if (Boolean.TRUE) {
			if (Boolean.TRUE) System.out.println(">>>>> RES statusCode: " + httpInfo.getStatusCode());
			if (Boolean.TRUE) System.out.println(">>>>> RES message: " + httpInfo.getMessage());
			if (Boolean.TRUE) System.out.println(">>>>> RES data: " + httpInfo.getResponse().toString());            
		}
		try {
			String reqres = "RES";
	        this.resStrJson = httpInfo.getResponse().toString();
	        // Uses the same code chosen from the request header, in the RES direction.
	        this.resStream = JsonMapper.jsonToStream(this.code, reqres, this.resStrJson);
	        
	        this.resNode = JsonMapper.strJsonToNode(this.resStrJson);            
			// Starts from a fresh header node and copies identifying fields from the request so
			// that the reply matches it.
			this.resHdrNode = JsonMapper.getNodeFromHdrTrxInfo(reqres);
			this.resHdrNode.put("sys_type", this.reqHdrNode.get("sys_type").asText());
			this.resHdrNode.put("trx_code", this.reqHdrNode.get("trx_code").asText());
			this.resHdrNode.put("trx_reqres", reqres);
			this.resHdrNode.put("trx_dt", TainStringTools.getDateTime("yyyyMMddHHmmss"));
			this.resHdrNode.put("usr_key", this.reqHdrNode.get("usr_key").asText());

			// The filler becomes "0" for HTTP 200 and "9" for any other status; the body is still
			// built and sent either way.
			if (httpInfo.getStatusCode() == HttpURLConnection.HTTP_OK) {
				this.resHdrNode.put("sFiller", "0");
			} else {
				this.resHdrNode.put("sFiller", "9");
			}
	        this.resHdrStream = JsonMapper.getStreamFromHdrNode(reqres, this.resHdrNode);
	        
			// Characters 4 to 8 of the header hold a five-digit length covering the header bytes
			// after the first 9 plus all body bytes. For example, a 50-byte header and a 100-byte
			// body give 41 + 100 = 141, written as "00141".
			int length = this.resHdrStream.getBytes("euc-kr").length - 9;
			length += this.resStream.getBytes("euc-kr").length;
			
			String sLength = String.format("%05d", length);            
			StringBuffer sb = new StringBuffer();
			// The computed length is spliced over characters 4 to 8 of the header that
			// getStreamFromHdrNode produced.
			sb.append(this.resHdrStream.substring(0, 4));
			sb.append(sLength);
			sb.append(this.resHdrStream.substring(9));
			sb.append(this.resStream);
			this.resHdrResStream = sb.toString();
	        
			this.lenResHdrResStream = this.resHdrResStream.getBytes("EUC-KR").length;
			if (!Boolean.TRUE) System.out.printf(">>>>> [%s] [%s] [%s]\n", String.format("length=%d", length), String.format("size=%d", this.resHdrResStream.getBytes("euc-kr").length), this.resHdrResStream);
			
			if (Boolean.TRUE) {
				System.out.println("-------------------------------- " + this.code + " RES < --------------------------------");
				System.out.printf(">>>>> RES JSON: %s\n", this.resStrJson);
				System.out.printf(">>>>> RES JSON: %s\n", this.resNode.toPrettyString());
				System.out.printf(">>>>> RES STREAM: (%d)[%s]\n", this.lenResHdrResStream, this.resHdrResStream);				
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure here overwrites any partly built reply with a header-only error stream.
			this.setErrResHdrStream("1");
			log.info("API-RES-PARSE-ERROR: api res parsing error... : {}", this.resHdrResStream);            
		}            
	}
	
	/**
	 * Builds a header-only reply carrying the given filler. flgError is set first, so it stays
	 * true even if building the header fails.
	 */
	public void setErrResHdrStream(String sFiller) {
		try {
			flgError = true;
			String reqres = "RES";
	        this.resHdrNode = JsonMapper.getNodeFromHdrTrxInfo(reqres);
	        this.resHdrNode.put("sys_type", this.reqHdrNode.get("sys_type").asText());
			// Writes a fixed length of 41 instead of computing it as setResponse does.
			this.resHdrNode.put("sLength", String.format("%05d", 41));
			this.resHdrNode.put("trx_code", this.reqHdrNode.get("trx_code").asText());
			this.resHdrNode.put("trx_reqres", reqres);
			this.resHdrNode.put("trx_dt", TainStringTools.getDateTime("yyyyMMddHHmmss"));
			this.resHdrNode.put("usr_key", this.reqHdrNode.get("usr_key").asText());
			this.resHdrNode.put("sFiller", sFiller);
			// The reply holds only the header, with no body appended.
			this.resHdrResStream = JsonMapper.getStreamFromHdrNode(reqres, this.resHdrNode);
		} catch (Exception e) {
			// The exception is only printed, so resHdrResStream keeps its earlier value, or null
			// if none was ever set.
			e.printStackTrace();
		}
	}
	
}
