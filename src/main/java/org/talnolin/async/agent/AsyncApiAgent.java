/*
 * Runs a background worker that takes transactions from MainInfo's receive queue, forwards each
 * one to a REST API and puts the result on the send queue. processing reads the base URL and
 * version prefix, starts the token loop in AsyncOAuther, then loops without end. callApi builds an
 * HttpInfo with a bearer token from the transaction's TrxInfo, sends it through HTTPSUrlConnection
 * and stores the response on the same transaction.
 */
package org.talnolin.async.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.talnolin.async.oauth.AsyncOAuther;
import org.talnolin.httpclients.HTTPSUrlConnection;
import org.talnolin.infos.HttpInfo;
import org.talnolin.infos.MainInfo;
import org.talnolin.infos.Transaction;
import org.talnolin.mapper.JsonMapper;
import org.talnolin.trx.TrxInfo;

@Component
public class AsyncApiAgent {
	private static final Logger log = LoggerFactory.getLogger(AsyncApiAgent.class);

	@Autowired
	private Environment env;											// Application.properties 엑세스

	private String		urlBase		= null;
	private String		urlVersion	= null;

	@Autowired
	private AsyncOAuther asyncOAuther;
	
	@Autowired
	private MainInfo	mainInfo;

	/**
	 * initParams
	 * @throws Exception
	 */
	private void initParams() throws Exception {
		if (Boolean.TRUE) {
			this.urlBase	= env.getProperty("apiAgent.urlBase");
			this.urlVersion	= env.getProperty("apiAgent.urlVersion");
			System.out.println(">>>>> AsyncApiAgent.urlBase = " + this.urlBase);
			System.out.println(">>>>> AsyncApiAgent.urlVersion = " + this.urlVersion);
		}

		log.info("AsyncApiAgent: [urlBase:urlVersion] = [{}:{}]", this.urlBase, this.urlVersion);
	}

	/**
	 * processing
	 * @throws Exception
	 */
	@Async("async_apiagent")
	public void processing() throws Exception {
		initParams();
		
		System.out.println(">>>>> AsyncApiAgent.processing...start...");

		if (Boolean.TRUE) {
			try {
				// AsyncOAuther.processing is itself @Async, so this call hands the token refresh
				// loop to its own executor and returns. Until that loop stores its first token,
				// getApiToken in callApi waits.
				asyncOAuther.processing();
				
				if (Boolean.TRUE) {
					Transaction transaction = null;
					while (Boolean.TRUE) {
						transaction = (Transaction)mainInfo.getRecvQueue().get();
						// Only transactions not flagged as errors reach the API.
						if (!transaction.isFlgError()) {
							if (!Boolean.TRUE) {
								System.out.printf(">>>>> AsyncApiAgent: RecvQueue.get: [%s]\n", transaction.getReqHdrReqStream());
							}

							// CallApi
							try {
								transaction = callApi(transaction);
							} catch (Exception e) {
								e.printStackTrace();
								// A failure in callApi still yields a reply:
								// setErrResHdrStream("9") marks the transaction, and it is queued
								// for sending below like any other.
								transaction.setErrResHdrStream("9");
								log.info("CALL-API-ERROR-1: callApi error... : {}", transaction.getResHdrResStream());
							}

							mainInfo.getSendQueue().put(transaction);
							if (!Boolean.TRUE) {
								System.out.printf(">>>>> AsyncApiAgent: SendQueue.put: [%s]\n", transaction.getResHdrResStream());
							}
						} else {	// 에러 전문은 그대로 송신
							mainInfo.getSendQueue().put(transaction);
						}
					}
					TimeUnit.SECONDS.sleep(10);	// 10초 대기
				}
			} catch (TaskRejectedException e) {
				e.printStackTrace();
			}
		}
		
		System.out.println(">>>>> AsyncApiAgent.processing...finish...");
	}

	/**
	 * callApi
	 * 		- Authorization : Bearer 토큰 (AsyncOAuther에서 획득)
	 * 		- 요청주소(path)
	 * 		- RESTFUL method : GET/POST/PUT/DELETE
	 * 		- RESTFUL parameter
	 * @param transaction
	 * @return
	 * @throws Exception
	 */
	private Transaction callApi(Transaction transaction) throws Exception {
		if (!Boolean.TRUE) {
			System.out.println(">>>>> AsyncApiAgent: callApi...");
		}

		TrxInfo trxInfo = transaction.getTrxInfo();

		if (Boolean.TRUE) {
			// 1. httpInfo 생성
			HttpInfo	httpInfo = new HttpInfo();

			// 2. http 환경정보 저장
			httpInfo.setUrl(this.urlBase);				// 1) url
			// The version prefix goes before the transaction path, e.g. urlVersion "/v1" and path
			// "/orders" give "/v1/orders" under urlBase.
			httpInfo.setPath(this.urlVersion + trxInfo.getPath());	// 2) path
			httpInfo.setMethod(trxInfo.getMethod());	// 3) method

			// 3. header 정보 저장
			Map<String, String> header = new HashMap<String, String>();
			header.put("Content-Type", "application/json");
			// getApiToken is synchronized and sleeps in one-second steps while no token is held,
			// so this line can block each caller until AsyncOAuther stores one.
			header.put("Authorization", "Bearer " + asyncOAuther.getApiToken());
			httpInfo.setHeader(header);
			
			// 4. json parameter 저장
			if ("GET".equalsIgnoreCase(trxInfo.getMethod()) || "999".equals(transaction.getCode())) {
				// GET requests and code "999", the code AsyncOAuther uses to look up its token
				// request, send the JSON as a flat parameter map. Other requests send the raw JSON
				// as the body, so exactly one of params and jsonParams is set.
				Map<String, String> params = JsonMapper.getParams(transaction.getReqStrJson());
				httpInfo.setParams(params);
				httpInfo.setJsonParams(null);				
			} else {
				httpInfo.setParams(null);
				httpInfo.setJsonParams(transaction.getReqStrJson());
			}


			// 5. API 호출
			httpInfo = new HTTPSUrlConnection().connect(httpInfo);

			// 6. 응답결과 저장
			transaction.setResponse(httpInfo);
		}
		
		// The same Transaction instance comes back, now holding the response.
		return transaction;
	}
}
