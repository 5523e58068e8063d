/*
 * Checks ConfigFile against the shipped account.txt and against a missing file. From account.txt
 * it reads string and numeric settings, where the file's value wins over the default passed in,
 * and the accounts as a name-to-password map. A missing file gives the passed defaults and an
 * empty account map.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ConfigFileTest {

	@Test
	void readsTheShippedFileAsTheConsoleAsks() {
		ConfigFile kr = new ConfigFile("account.txt");
		assertEquals("127.0.0.1", kr.getInfo("gw", "gw.chat.example"));
		assertEquals(9090, kr.getInfoLong("gwport", 0));
		assertEquals(1, kr.getInfoLong("send", 7));
		assertEquals("0", kr.getInfo("zalvilix", "0"));
		assertEquals(Map.of("alice", "pw1", "bob", "pw2", "524349", "cs"), new TreeMap<>(kr.getAccount()));
	}

	@Test
	void aMissingFileGivesDefaultsAndNoAccounts() {
		ConfigFile kr = new ConfigFile("no-such-file.ini");
		assertEquals(3, kr.getInfoLong("recv", 3));
		assertEquals(0, kr.getAccount().size());
	}
}
