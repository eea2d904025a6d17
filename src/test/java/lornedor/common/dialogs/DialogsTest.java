/*
 * Drives the file browser, input, message and progress dialogs on a Robolectric activity, clicking
 * their list rows and buttons as a user would. Each click is followed by idling the main looper so
 * posted handlers and dialog updates run before the asserts. Results come back through the fields
 * `result`, `input` and `events` or through small arrays captured by the callbacks. A temporary
 * folder holding `sub/`, `a.txt`, `b.pdf` and `sub/c.txt` is built fresh for each test.
 */
package lornedor.common.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private File root;
	private Bundle result;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = tmp.getRoot();
		// The folder must exist before `c.txt` is created inside it, so the order of these lines
		// matters.
		new File(root, "sub").mkdir();
		new File(root, "a.txt").createNewFile();
		new File(root, "b.pdf").createNewFile();
		new File(root, "sub/c.txt").createNewFile();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the dialog with request code 1 and a callback that keeps the returned bundle in
	 * `result`. It shows the dialog, idles so the list is filled, then returns the shadow's custom
	 * view, which is the file list.
	 */
	private ListView show(BrowserFileDialog browser, String rootPath, String suffix) {
		Dialog dialog = browser.createDialog(1, activity, "Files", rootPath, bundle -> result = bundle, suffix, null);
		dialog.show();
		idle();
		return (ListView) shadowOf((AlertDialog) dialog).getView();
	}

	/**
	 * Each adapter item is a map, and its "name" key holds the label shown for the row.
	 */
	private static String name(ListView list, int position) {
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("name");
	}

	/**
	 * A real row view is built for the click, so the dialog's item listener sees the same kind of
	 * arguments a tap would pass.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/**
	 * This always reads from the newest alert dialog, so it finds the dialog opened last in the
	 * test.
	 */
	private static View button(int which) {
		return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
	}

	@Test
	public void openFileDialogListsFoldersThenMatchingFilesAndReturnsThePath() {
		// With the ".txt;" filter, `b.pdf` is hidden. Folders come before files, so the list is
		// `sub` then `a.txt`, and OK stays disabled until a file is picked.
		ListView list = show(new OpenFileDialog(), root.getPath(), ".txt;");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("sub", name(list, 0));
		assertEquals("a.txt", name(list, 1));
		assertFalse(button(AlertDialog.BUTTON_POSITIVE).isEnabled());

		click(list, 1);
		assertTrue(button(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// Clicking the folder opens it. Row 0 then shows the parent path, so the list is root path
		// then `c.txt`, and OK is disabled again because the earlier pick no longer holds.
		click(list, 0);
		assertEquals(root.getPath(), name(list, 0));
		assertEquals("c.txt", name(list, 1));
		assertFalse(button(AlertDialog.BUTTON_POSITIVE).isEnabled());

		click(list, 1);
		button(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The confirmed file's full path comes back in the bundle under "Path".
		assertEquals(new File(root, "sub/c.txt").getPath(), result.getString("Path"));
	}

	@Test
	public void aNewDialogDoesNotReportTheLastDialogsPick() {
		click(show(new OpenFileDialog(), root.getPath(), ".txt;"), 1);
		String[] picked = new String[1];
		show(new BrowserFileDialog() {
			@Override
			public void OnConfirmBtnClick(String sDir, String sPath, String sName) {
				picked[0] = sPath + "|" + sName;
			}
		}, root.getPath(), null);
		button(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("null|null", picked[0]);
	}

	@Test
	public void openFileDialogOnAMissingRootShowsTheErrorAndNoEntries() {
		// When the root folder does not exist, the dialog shows a toast and leaves the list empty.
		ListView list = show(new OpenFileDialog(), new File(root, "missing").getPath(), null);
		assertEquals("No rights to access!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void saveFileDialogListsFoldersOnlyAndReturnsTheFolder() {
		// The save dialog with a root ending in "/" lists only `sub`, because both files are left
		// out. Confirming after clicking it returns the `sub` path under "CurDir".
		ListView list = show(new SaveFileDialog(), root.getPath() + "/", null);
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		button(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(new File(root, "sub").getPath(), result.getString("CurDir"));
	}

	private String[] input = new String[3];

	/**
	 * The input box layout holds the text field at child index 1. The event's "user" object comes
	 * back as the first value in `input`.
	 */
	private EditText showInputBox() {
		new InputBoxDialog().Show(activity, "Name?", "Input", "default", new InputBoxDialog.InputBoxDialogEvent("user") {
			@Override
			public void run(Object user, String sResult, boolean fCancel) {
				input = new String[] { (String) user, sResult, String.valueOf(fCancel) };
			}
		});
		idle();
		LinearLayout layout = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		return (EditText) layout.getChildAt(1);
	}

	@Test
	public void inputBoxReportsTheTypedTextOrEmptyOnCancel() {
		EditText edit = showInputBox();
		assertEquals("default", edit.getText().toString());
		edit.setText("typed");
		button(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("user|typed|false", String.join("|", input));

		// Cancel reports an empty string and true, even though the field was showing "default".
		showInputBox();
		button(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("user||true", String.join("|", input));
	}

	@Test
	public void messageBoxRunsTheEventOnOkAndCanHideCancel() {
		Object[] got = new Object[1];
		MessageDialog.MessageBox(activity, "Text", "Title", new MessageDialog.MessageDialogEvent("user") {
			@Override
			public void run(Object user) {
				got[0] = user;
			}
		});
		idle();
		assertEquals(View.VISIBLE, button(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		button(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("user", got[0]);

		// Passing true as the fifth argument hides the Cancel button (GONE). With the
		// four-argument call it stays visible.
		MessageDialog.MessageBox(activity, "Text", "Title", null, true);
		idle();
		assertEquals(View.GONE, button(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void progressBoxRunsOnItsOwnThreadAndClosesAtTheEnd() throws Exception {
		CountDownLatch ran = new CountDownLatch(1);
		Thread[] runThread = new Thread[1];
		boolean[] closed = new boolean[1];
		// The constructor events are, in order, run, cancel (null here) and close. The run event
		// must execute off the main thread.
		ProgressBoxDialog box = new ProgressBoxDialog(activity, "Working", "Progress",
				new ProgressBoxDialog.ProgressEvent() {
					@Override
					public void run(Object user, ProgressBoxDialog progressBox) {
						runThread[0] = Thread.currentThread();
						progressBox.setProgressPos(100);
						ran.countDown();
					}
				}, null, new ProgressBoxDialog.ProgressEvent() {
					@Override
					public void run(Object user, ProgressBoxDialog progressBox) {
						closed[0] = true;
					}
				});
		box.Show();
		idle();
		// The latch waits up to 5 seconds for the worker thread. The second idle then handles the
		// end of the run on the main looper, which runs the close event and dismisses the dialog.
		// After that, Close returns false.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertNotEquals(Looper.getMainLooper().getThread(), runThread[0]);
		idle();
		assertEquals(100, box.getProgressPos());
		assertTrue(closed[0]);
		assertFalse(box.mProgressDialog.isShowing());
		assertFalse(box.Close());
	}

	/**
	 * JUnit makes a new test instance for each test, so this log always starts empty.
	 */
	private final StringBuilder events = new StringBuilder();

	private ProgressBoxDialog showCancelableBox() {
		// With no run event, the box stays open until it is closed or cancelled. The events record
		// "cancel;" and "close;" in the order they fire.
		ProgressBoxDialog box = new ProgressBoxDialog(activity, "Working", "Progress", null,
				new ProgressBoxDialog.ProgressEvent() {
					@Override
					public void run(Object user, ProgressBoxDialog progressBox) {
						events.append("cancel;");
					}
				}, new ProgressBoxDialog.ProgressEvent() {
					@Override
					public void run(Object user, ProgressBoxDialog progressBox) {
						events.append("close;");
					}
				});
		box.Show();
		idle();
		return box;
	}

	@Test
	public void progressBoxCloseBeforeTheEndRunsCancelThenClose() {
		ProgressBoxDialog box = showCancelableBox();
		assertTrue(box.mProgressDialog.isShowing());
		// Closing early returns true and runs cancel first, then close.
		assertTrue(box.Close());
		idle();
		assertEquals("cancel;close;", events.toString());
		assertFalse(box.mProgressDialog.isShowing());
	}

	@Test
	public void progressBoxBackKeyRunsTheCancelEvent() {
		ProgressBoxDialog box = showCancelableBox();
		// The back key runs only the cancel event, and the dialog is dismissed.
		box.mProgressDialog.onBackPressed();
		idle();
		assertEquals("cancel;", events.toString());
		assertFalse(box.mProgressDialog.isShowing());
	}
}
