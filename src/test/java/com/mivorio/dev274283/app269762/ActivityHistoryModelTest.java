/*
 * Robolectric tests of ActivityHistoryModel as a share chooser's history. Two fake apps take
 * text/plain ACTION_SEND, and the tests choose targets, check the order they are listed in, and
 * read the persisted history back through a fresh instance. Reads and writes run on the model's
 * EXECUTOR and post to the main looper, so finishBackgroundTasks waits on that executor and then
 * idles the looper. Clearing registry() makes the next getInstance build a new model from its
 * file. Both private static fields are reached by reflection.
 */
package com.mivorio.dev274283.app269762;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityHistoryModelTest {
	private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Compose");
	private static final ComponentName CHAT = new ComponentName("com.example.chat", "com.example.chat.Share");

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Two other apps on the phone take shared text.
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		// Each target gets an activity and a filter for ACTION_SEND text/plain in the default
		// category, so both resolve for the share intent.
		for (ComponentName target : new ComponentName[] {MAIL, CHAT}) {
			packageManager.addActivityIfNotPresent(target);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			packageManager.addIntentFilterForActivity(target, filter);
		}
		// The registry is static and outlives a test, so it is cleared to keep one test's models
		// out of the next.
		registry().clear();
	}

	@After
	public void tearDown() throws Exception {
		// Pending writes are drained here so they do not land in the next test's files.
		finishBackgroundTasks();
	}

	/** The shared models by file name; cleared, the next getInstance reads its file anew. */
	@SuppressWarnings("unchecked")
	private static Map<String, ActivityHistoryModel> registry() throws Exception {
		Field field = ActivityHistoryModel.class.getDeclaredField("sDataModelRegistry");
		field.setAccessible(true);
		return (Map<String, ActivityHistoryModel>) field.get(null);
	}

	/** Waits for the queued history reads and writes, then runs what they posted to the main thread. */
	private static void finishBackgroundTasks() throws Exception {
		Field field = ActivityHistoryModel.class.getDeclaredField("EXECUTOR");
		field.setAccessible(true);
		// A task that only counts the latch down is queued on the executor. If it has not run
		// within 10 seconds, the test fails.
		CountDownLatch done = new CountDownLatch(1);
		((Executor) field.get(null)).execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Idling the main looper runs the trim and sort that ReadHistoryTask posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityHistoryModel shareModel(String fileName) {
		ActivityHistoryModel model = ActivityHistoryModel.getInstance(app, fileName);
		// The model lists the activities that resolve this intent.
		model.setIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		return model;
	}

	private static ComponentName component(ResolveInfo info) {
		return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** The user picks the target; no two picks fall in the same millisecond. */
	private static Intent choose(ActivityHistoryModel model, ComponentName target) throws InterruptedException {
		Thread.sleep(2);
		for (int i = 0; i < model.getActivityCount(); i++) {
			if (component(model.getActivity(i)).equals(target)) {
				// The index passes through getActivityIndex so the pick goes by the resolved
				// entry, not by the loop counter.
				return model.chooseActivity(model.getActivityIndex(model.getActivity(i)));
			}
		}
		throw new AssertionError(target + " not resolved");
	}

	private static void assertOrder(ActivityHistoryModel model, ComponentName first, ComponentName second) {
		assertEquals(2, model.getActivityCount());
		assertEquals(first, component(model.getDefaultActivity()));
		assertEquals(first, component(model.getActivity(0)));
		assertEquals(second, component(model.getActivity(1)));
	}

	@Test
	public void choicesOrderTheTargetsAndSurviveANewInstance() throws Exception {
		ActivityHistoryModel model = shareModel("share_history");
		// The first read is drained before the order is taken, so later posts cannot reorder the
		// list under the test.
		finishBackgroundTasks();
		// Before any choice, the test takes whatever order the model lists and picks by that.
		ComponentName first = component(model.getActivity(0)), second = component(model.getActivity(1));

		Intent chosen = choose(model, second);
		// The returned intent is the share intent aimed at the chosen component, keeping its
		// action and type.
		assertEquals(second, chosen.getComponent());
		assertEquals(Intent.ACTION_SEND, chosen.getAction());
		assertEquals("text/plain", chosen.getType());
		choose(model, second);
		assertOrder(model, second, first);
		// One newer choice weighs less than two older ones.
		choose(model, first);
		assertOrder(model, second, first);

		finishBackgroundTasks();
		// The model stores the name "share_history" as share_history.xml.
		assertTrue(app.getFileStreamPath("share_history.xml").exists());
		registry().clear();
		ActivityHistoryModel readBack = shareModel("share_history");
		finishBackgroundTasks();
		assertOrder(readBack, second, first);

		// Making the second target the default puts it before the one chosen more often.
		readBack.setDefaultActivity(1);
		assertOrder(readBack, first, second);
	}

	@Test
	public void aChooseListenerCancelsTheChoice() throws Exception {
		ActivityHistoryModel model = shareModel("share_history");
		ComponentName first = component(model.getActivity(0)), second = component(model.getActivity(1));
		// A one-element array lets the lambda see the flag changed later in the test.
		final boolean[] cancel = {true};
		model.setChooseListener(() -> cancel[0]);

		// A cancelled choice returns null, adds no record and leaves the order as it was.
		assertNull(choose(model, second));
		assertOrder(model, first, second);
		assertTrue(model.historyRecords.isEmpty());

		cancel[0] = false;
		// Once the listener allows it, the same pick goes through and moves the second target
		// first.
		assertNotNull(choose(model, second));
		assertOrder(model, second, first);
	}

	@Test
	public void historyIsTrimmedPastItsSize() throws Exception {
		ActivityHistoryModel model = shareModel("trimmed_history.xml");
		for (int i = 0; i < 3; i++) {
			choose(model, MAIL);
		}
		// 3 mail picks and 50 chat picks make 53 choices, yet only 50 records are kept, so the 3
		// oldest, the mail picks, are dropped.
		for (int i = 0; i < 50; i++) {
			choose(model, CHAT);
		}
		assertEquals(50, model.historyRecords.size());
		// Mail is still listed second because it still resolves, even with no record left.
		assertOrder(model, CHAT, MAIL);

		// The file holds the newest 50 choices: all of the chat app.
		finishBackgroundTasks();
		registry().clear();
		ActivityHistoryModel readBack = shareModel("trimmed_history.xml");
		finishBackgroundTasks();
		assertEquals(50, readBack.historyRecords.size());
		// Every record read back names the chat app, so the file held only the kept 50.
		for (Object record : readBack.historyRecords) {
			assertEquals(CHAT, ((HistoricalRecord) record).activity);
		}
		assertOrder(readBack, CHAT, MAIL);
	}
}
