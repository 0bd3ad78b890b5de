/*
 * Calls the framework functions from Cypher on the shared test database: number and date checks, a
 * counter kept across queries, a staging node's form values, and encryption.
 */
package rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The functions of com.dalrara.nflows.server.framework.UserFunctions */
class FrameworkFunctionsTest extends PluginTest {

	@Test
	void isNumber() {
		// Numeric text such as '-3.75' counts as a number; '12a' and null don't.
		assertEquals(List.of(true, true, true, false, false), value(
				"RETURN [x IN [12, 2.5, '-3.75', '12a', null] | com.dalrara.nflows.server.framework.isNumber(x)]"));
	}

	@Test
	void isValidDateAndDateTime() {
		// '02-Jan-2023' passes, while the ISO form and empty text don't.
		assertEquals(List.of(true, false, false), value("RETURN [x IN ['02-Jan-2023', '2023-01-02', ''] | "
				+ "com.dalrara.nflows.server.framework.isValidDate(x)]"));
		// a date-time may carry a fraction of a second after the given format
		assertEquals(List.of(true, true, false), value("RETURN [x IN ['02/01/2023 11:15:13', '02/01/2023 11:15:13.25', "
				+ "'02/01/2023'] | com.dalrara.nflows.server.framework.isValidDateWithFormat(x, 'dd/MM/yyyy HH:mm:ss')]"));
	}

	@Test
	void globalCounter() throws Exception {
		assertEquals(5L, value("RETURN com.dalrara.nflows.server.framework.initCounter(5)"));
		value("RETURN com.dalrara.nflows.server.framework.incrementCounter(2)");
		// 5, plus 2, plus 3 is 10.
		assertEquals(10, ((Number) value("RETURN com.dalrara.nflows.server.framework.incrementCounter(3)")).intValue());
		// a counter that was never set counts from 0
		value("RETURN com.dalrara.nflows.server.framework.initCounter(null)");
		assertEquals(2, ((Number) value("RETURN com.dalrara.nflows.server.framework.incrementCounter(2)")).intValue());
		// two queries counting at once lose no step
		String increments = "UNWIND range(1, $n) AS i RETURN count(com.dalrara.nflows.server.framework.incrementCounter(1))";
		// This one-step run is undone by the reset to 0 that follows.
		rows(increments, "n", 1);
		value("RETURN com.dalrara.nflows.server.framework.initCounter(0)");
		CompletableFuture<?> other = CompletableFuture.runAsync(() -> rows(increments, "n", 50000));
		rows(increments, "n", 50000);
		other.get();
		// Two concurrent runs of 50000 steps each must total 100000; adding 0 reads the counter
		// without changing it.
		assertEquals(100000, ((Number) value("RETURN com.dalrara.nflows.server.framework.incrementCounter(0)")).intValue());
	}

	@Test
	void formValuesOfAStagingNode() {
		// HashMap is used because Map.of takes no null value; amount keeps its property 12 rather
		// than the staged text '12', and the _stg suffix is dropped from each header.
		Map<String, Object> expected = new HashMap<>();
		expected.put("amount", 12L);
		expected.put("note", null);
		// note has only its staged value
		assertEquals(expected, value("CREATE (n:Staging{headersList: ['amount_stg', 'note_stg'], amount_stg: '12', "
				+ "amount: 12, note_stg: 'x'}) RETURN com.dalrara.nflows.server.framework.formValues(n)"));
	}

	@Test
	void encryptionIsAesUnderTheConfiguredKey() throws Exception {
		String encrypted = (String) value("RETURN rule.function.Encryption('secret text')");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[32], "AES"));
		// The returned Base64 text decrypts back to the input.
		assertEquals("secret text", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
		// Empty text stays empty.
		assertEquals("", value("RETURN rule.function.Encryption('')"));
	}
}
