package com.tallarix.gear.rice.sharecentre;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import org.eclipse.ui.IStartup;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;

/**
 * Runs the tests inside the started workbench, prints "N passed, N failed" and ends the program with
 * a non-zero code on a failure. The engine and the classes are named here: there is no class path
 * to scan in OSGi.
 */
public class ShareCentreTestRunner implements IStartup {

	private int passed;
	private int failed;

	/** The tests run beside the other start-up work: the plug-in's own start-up runs in the same job. */
	@Override
	public void earlyStartup() {
		// A thread of its own, so earlyStartup returns and the tests can block on the UI and AWT
		// threads while start-up goes on.
		new Thread(this::run, "share-centre-tests").start();
	}

	private void run() {
		// Auto-registration is off, so only the Jupiter engine given here runs.
		LauncherConfig config = LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.enableLauncherSessionListenerAutoRegistration(false).enableLauncherDiscoveryListenerAutoRegistration(false)
				.enablePostDiscoveryFilterAutoRegistration(false).enableTestExecutionListenerAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build();
		LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request()
				.selectors(selectClass(ShareCentreJobsTest.class), selectClass(ShareCentreRulesTest.class)).build();
		try {
			LauncherFactory.create(config).execute(request, new TestExecutionListener() {
				@Override
				public void executionFinished(TestIdentifier test, TestExecutionResult result) {
					// Only tests are counted; containers' finish events are skipped.
					if (!test.isTest()) {
						return;
					}
					if (result.getStatus() == TestExecutionResult.Status.SUCCESSFUL) {
						passed++;
						System.out.println("PASS " + test.getDisplayName());
					} else {
						failed++;
						System.out.println("FAIL " + test.getDisplayName());
						result.getThrowable().ifPresent(Throwable::printStackTrace);
					}
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
			// A launcher failure counts as a failed test.
			failed++;
		}
		System.out.println(passed + " passed, " + failed + " failed");
		// Exits 0 only with no failure and at least one pass; a run that finds no tests exits 1.
		System.exit(failed == 0 && passed > 0 ? 0 : 1);
	}
}
