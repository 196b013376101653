package com.cyrero.todays;

import com.cyrero.todays.persists.DatabaseHelper;
import com.cyrero.wiseface.WiseApplication;

/**
 * The todays framework's caller in tests: the app, handing in a DatabaseHelper on a test database.
 * Use with @Config(application = TodaysTestApplication.class).
 */
public class TodaysTestApplication extends WiseApplication {
	private DatabaseHelper helper;

	@Override
	public DatabaseHelper getDatabaseHelper() {
		if (helper == null) {
			helper = new DatabaseHelper(this, "todays-test.db");
		}
		return helper;
	}
}
