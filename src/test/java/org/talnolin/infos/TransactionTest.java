package org.talnolin.infos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.env.MockEnvironment;
import org.talnolin.TestMessages;
import org.talnolin.mapper.JsonMapper;

class TransactionTest {
	static final MockEnvironment env = new MockEnvironment().withProperty("Transaction.split.print", "true");

	@BeforeAll
	static void load() throws Exception {
		JsonMapper.init(new DefaultResourceLoader(), "classpath:json03/trx_*.json");
	}

	@Test
	void shortBodyGivesHeaderOnlyErrorReply() {
		Transaction transaction = new Transaction(TestMessages.message("200", "USER-1", "short"), env);
		assertTrue(transaction.isFlgError());
		String reply = transaction.getResHdrResStream();
		assertEquals(50, reply.length());
		assertEquals("KSFC00041200RES", reply.substring(0, 15));
		assertEquals("USER-1              1", reply.substring(29));
	}

	@Test
	void messageShorterThanHeaderLeavesNoReply() {
		Transaction transaction = new Transaction("KSFC00010100REQ", env);
		assertTrue(transaction.isFlgError());
		assertNull(transaction.getResHdrResStream());
	}

	@Test
	void errorReplyCarriesTheGivenFiller() {
		Transaction transaction = new Transaction(TestMessages.message("100", "USER-2", "C000012345    3"), env);
		assertFalse(transaction.isFlgError());
		assertEquals("{\"cust_no\":\"C000012345\",\"qry_cnt\":3}", transaction.getReqStrJson());
		transaction.setErrResHdrStream("9");
		assertTrue(transaction.isFlgError());
		assertEquals("KSFC00041100RES", transaction.getResHdrResStream().substring(0, 15));
		assertEquals("USER-2              9", transaction.getResHdrResStream().substring(29));
	}
}
