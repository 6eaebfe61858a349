/*
 * Checks the two pure helpers directly: FormEncoder's escaping and
 * RechargeManager.parseRechargeResponse on both reply layouts.
 */
package app.recharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;

import org.junit.Test;

public class ResponseAndFormTest {
	@Test
	public void formEncoderEscapesReservedAndNonAsciiCharacters() throws Exception {
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("user", "al ice");
		params.put("card No", "1&2=3+4/é");
		// LinkedHashMap fixes the pair order; a space becomes +, and é is escaped as its two UTF-8
		// bytes.
		assertEquals("user=al+ice&card+No=1%262%3D3%2B4%2F%C3%A9", FormEncoder.encode(params));
	}

	@Test
	public void parseRechargeResponseReadsBreakAndCommaRepliesAndRefusesMalformedOnes() {
		assertArrayEquals(new String[]{"118", "Card recharged"}, RechargeManager.parseRechargeResponse("status=118<br/>message= Card recharged"));
		assertArrayEquals(new String[]{"110", "n2"}, RechargeManager.parseRechargeResponse("status=110,nonce=n2"));
		// A field without an equals sign makes the parse give null, while the first case shows
		// that the space after message= is trimmed.
		assertNull(RechargeManager.parseRechargeResponse("status=118<br/>Card recharged"));
	}
}
