package test;

import java.io.File;
import java.io.IOException;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * The console's ini file: settings in [config], "login = password" lines in [account]. A file
 * that can't be read is reported and every setting takes its default.
 */
public class ConfigFile {

	static final String CONFIG = "config";
	static final String ACCOUNT = "account";

	private final Ini ini = new Ini();

	public ConfigFile(String fileName) {
		try {
			ini.load(new File(fileName));
		} catch (IOException e) {
			System.out.println("can't read " + fileName + ": " + e.getMessage());
		}
	}

	/** Keys are matched trimmed, as the file's keys are read. */
	public String getInfo(String key, String def) {
		String value = ini.get(CONFIG, key.trim());
		return value != null ? value : def;
	}

	public long getInfoLong(String key, long def) {
		String value = getInfo(key, null);
		if (value == null) {
			return def;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			System.out.println("bad number " + key + "=" + value);
			return def;
		}
	}

	/** The accounts; an empty section when the file has none. */
	public Profile.Section getAccount() {
		Profile.Section accounts = ini.get(ACCOUNT);
		return accounts != null ? accounts : ini.add(ACCOUNT);
	}
}
