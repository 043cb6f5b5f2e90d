package com.pelrorix.sqynt;

import com.pelrorix.stubs.FeedServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: the feed stand-in and the program they start, both ended after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgramTest {

	protected FeedServer server;
	protected ProgramHost host;

	protected ProgramHost start(Class<? extends android.app.Activity> activityClass) throws Exception {
		server = FeedServer.start();
		host = new ProgramHost(activityClass);
		return host;
	}

	@After
	public void end() throws Exception {
		if (host != null)
			host.stop();
		if (server != null)
			server.stop();
		ProgramHost.forgetImageDownloader();
	}
}
