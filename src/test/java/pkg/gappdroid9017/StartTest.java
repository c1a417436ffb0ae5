/*
 * Drives the app's start through AppHost under Robolectric with either the network or the backend
 * missing, and asserts which activity the app rests on. Each test gets a fresh host field, which
 * tearDown stops, and only a test that calls startBackend has a backend to talk to.
 */
package pkg.gappdroid9017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start when the network or the backend is not there. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void noNetworkScreenThenCheckAgainStartsTheApp() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved before it is cleared so that the same info can be put back
		// later in the test.
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(NoNetworkActivity.class, host.start().getClass());

		host.click(R.id.btnChkAgain);
		assertEquals("still no network: the screen stays", NoNetworkActivity.class, host.current().getClass());

		shadowOf(cm).setActiveNetworkInfo(up);
		// The backend is started before the second click; the other test shows that a start with
		// no backend ends on AppInactiveActivity.
		host.startBackend();
		host.click(R.id.btnChkAgain);
		assertEquals(InitializingActivity.class, host.current().getClass());
		assertTrue(host.screen(), host.screen().contains("Sample Kitchen - West"));
	}

	@Test
	public void backendThatDoesNotAnswerEndsOnAppInactive() {
		// This test never calls startBackend, so the app's start gets no answer from the backend.
		assertEquals(AppInactiveActivity.class, host.start().getClass());
		assertTrue(host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.app_inactive_header)));
	}
}
