package org.talnolin.async.oauth;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.talnolin.httpclients.HTTPSUrlConnection;
import org.talnolin.infos.HttpInfo;
import org.talnolin.mapper.JsonMapper;
import org.talnolin.trx.TrxInfo;
import org.talnolin.utils.Sleep;

@Component
public class AsyncOAuther {
	private static final Logger log = LoggerFactory.getLogger(AsyncOAuther.class);

	private volatile String apiToken = null;
	private int expires_in = 0;		// 초

	private String	urlBase;
	private String	clientId;
	private String	clientSecret;

	@Autowired
	private Environment env;											// Application.properties 엑세스

	/**
	 * initParams
	 */
	private void initParams() {
		if (Boolean.TRUE) {
			this.urlBase	 = env.getProperty("apiAgent.urlBase");
			this.clientId	 = env.getProperty("client.id");
			this.clientSecret= env.getProperty("client.secret");
			System.out.println(">>>>> AsyncOAuther.urlBase = " + this.urlBase);
			System.out.println(">>>>> AsyncOAuther.clientId = " + this.clientId);
			System.out.println(">>>>> AsyncOAuther.clientSecret = " + "****");
		}

		log.info("AsyncOAuther: [urlBase:clientId:clientSecret] = [{}:{}:{}]", this.urlBase, this.clientId, "****");
	}

	/**
	 * processing
	 * @throws Exception
	 */
	@Async("async_auther")
	public void processing() throws Exception {
		initParams();

		System.out.printf(">>>>> AsyncOAuther.processing...Client(id,secret) = [%s,%s]%n", this.clientId, "****");

		// Fetches a token, then sleeps for its lifetime in seconds before fetching again. The loop
		// is bounded at 86400 refreshes.
		for (int i = 0; i < 86400; i++) {
			this.expires_in = this.callApi();
			TimeUnit.SECONDS.sleep(this.expires_in);
		}
	}

	/**
	 * callApi
	 * 		- application을 등록하면 주어지는 OAuth ID와 Secret을 사용
	 * 		- 요청주소(path)
	 * 		- RESTFUL method : GET/POST/PUT/DELETE
	 * 		- RESTFUL parameter
	 * @return
	 * @throws Exception
	 */
	private int callApi() throws Exception {
		if (!Boolean.TRUE) {
			System.out.println(">>>>> AsyncOAuther: callApi...");
		}

		// The token is cleared before the request, so getApiToken callers wait instead of
		// receiving the old token during a refresh.
		this.apiToken		= null;

		// 1. httpInfo 생성
		HttpInfo	httpInfo = new HttpInfo();

		// 2. Token 획득용 CODE(999)에 등록된 전문정보 획득
		TrxInfo trxInfo = JsonMapper.getTrxInfo("999");

		// 3. http 환경정보 저장
		httpInfo.setUrl(this.urlBase);					// 1) url
		httpInfo.setPath(trxInfo.getPath());			// 2) path
		httpInfo.setMethod(trxInfo.getMethod());		// 3) method

		// 4. header 정보 저장
		Map<String, String> header = new HashMap<String, String>();
		// This is a form-encoded client-credentials request with scope "manage".
		header.put("Content-Type", "application/x-www-form-urlencoded");
		httpInfo.setHeader(header);

		// 5. json parameter 저장
		Map<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "client_credentials");
		params.put("client_id", this.clientId);
		params.put("client_secret", this.clientSecret);
		params.put("scope", "manage");
		httpInfo.setParams(params);
		httpInfo.setJsonParams(null);

		// 6. API 호출
		try {
			httpInfo = new HTTPSUrlConnection().connect(httpInfo);

			// 7. 응답 byte string StringBuffer를 HashMap으로 파싱
			Map<String, String> mapRes = JsonMapper.getParams(httpInfo.getResponse().toString());

			this.apiToken = mapRes.get("access_token");
			this.expires_in = Integer.valueOf(mapRes.get("expires_in"));	// 8. 토큰 유지기간 획득
			System.out.printf(">>>>> AsyncOAuther: [%s] expires_in: %d, apiToken: %s\n", LocalDateTime.now(), this.expires_in, "****");
		} catch (Exception e) {
			System.out.println(">>>>> AsyncOAuther: Exception: " + e.getMessage());
			// After a failure (no connection, an error answer, no numeric expires_in) the request
			// is retried in 10 seconds. Callers wait meanwhile while apiToken is null.
			this.expires_in = 10;
		}

		return this.expires_in;
	}

	/**
	 * Polls once per second until a token is set. Because the method is synchronized, one caller
	 * waits while holding the lock and the others queue on it.
	 */
	public synchronized String getApiToken() {
		while (this.apiToken == null) {
			Sleep.run(1000);
		}

		return this.apiToken;
	}
}
