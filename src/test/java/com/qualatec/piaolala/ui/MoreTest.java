/*
 * Exercises the More tab's entries: the version check and download, sharing by text message with a
 * contact pick, feedback, the ticket guide and About us. Each test opens MoreActionsActivity
 * through more(), taps an entry, and then checks toasts, dialogs, the Intents that were started,
 * and for feedback what StandInServer stored. Server answers are changed between taps by posting
 * JSON to StandInServer's state.
 */
package com.qualatec.piaolala.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.StandInServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab: update, share, feedback, the ticket guide and About us. */
public class MoreTest extends AppTest {

	/**
	 * Starts the app afresh on each call and returns the activity behind tab4.
	 */
	private MoreActionsActivity more() throws Exception {
		return tab(startApp("长沙"), "tab4", MoreActionsActivity.class);
	}

	@Test
	public void checkForANewVersionAndInstallIt() throws Exception {
		MoreActionsActivity more = more();
		more.findViewById(R.id.software_update).performClick();
		// With the server's default state, the first check reports no update.
		waitFor("the answer", () -> "暂无版本更新".equals(ShadowToast.getTextOfLatestToast()));
		// the installed version's own package is no update
		StandInServer.call("POST", "/stand-in/state", "{\"version\": {\"VERSIONINFO\": \"1\", "
				+ "\"VERSIONCONTENT\": \"\", \"URL\": \"http://cache.example/apk/piaolala.apk\"}}");
		// Clearing toasts first means the next wait cannot pass on the toast left by the first
		// check.
		ShadowToast.reset();
		more.findViewById(R.id.software_update).performClick();
		waitFor("the answer", () -> "暂无版本更新".equals(ShadowToast.getTextOfLatestToast()));

		// Version 2 with its change text is offered, so the check opens the update dialog this
		// time.
		StandInServer.call("POST", "/stand-in/state", "{\"version\": {\"VERSIONINFO\": \"2\", "
				+ "\"VERSIONCONTENT\": \"新增在线选座\", \"URL\": \"http://cache.example/apk/piaolala.apk\"}}");
		more.findViewById(R.id.software_update).performClick();
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "版本更新".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// The positive button starts the download, and its progress dialog becomes the latest
		// dialog once the looper has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在下载", String.valueOf(shadowOf(progress).getTitle()));
		// The install Intent is an ACTION_VIEW of the package-archive type whose data path is the
		// downloaded file; the file must be non-empty, and the progress text must read 100% by
		// then.
		Intent install = waitForStart(more, null);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.length() > 0);
		assertEquals("100%", text(progress.findViewById(R.id.progress_text).getRootView(), R.id.progress_text));
	}

	@Test
	public void shareTheAppByTextMessage() throws Exception {
		MoreActionsActivity more = more();
		more.findViewById(R.id.software_share).performClick();
		SoftwareShareActivity share = startedBy(more, SoftwareShareActivity.class);
		EditText number = (EditText) share.findViewById(R.id.receive_num);
		EditText content = (EditText) share.findViewById(R.id.share_content);
		// A ten-digit number is refused; the eleven-digit number set next passes that check and
		// reaches the empty-content check.
		number.setText("1380013800");
		share.findViewById(R.id.share_send).performClick();
		assertEquals("手机号错误", ShadowToast.getTextOfLatestToast());
		number.setText("13800138001");
		content.setText("");
		share.findViewById(R.id.share_send).performClick();
		assertEquals("分享内容不能为空", ShadowToast.getTextOfLatestToast());

		share.findViewById(R.id.receive_add).performClick();
		Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(ContactActivity.class.getName(), pick.getComponent().getClassName());
		// The contact screen's result, with code 0 and a telephone extra, fills in the number
		// field.
		shadowOf(share).receiveResult(pick, 0, new Intent().putExtra("telephone", "13900139000"));
		assertEquals("13900139000", number.getText().toString());

		content.setText(share.getString(R.string.share_content));
		share.findViewById(R.id.share_send).performClick();
		waitFor("the message", share::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The message goes out as a multipart text; joining its parts must give back the whole
		// share text.
		assertEquals("13900139000", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(share.getString(R.string.share_content),
				String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()));
	}

	@Test
	public void sendFeedback() throws Exception {
		MoreActionsActivity more = more();
		more.findViewById(R.id.feedback).performClick();
		FeedbackActivity feedback = startedBy(more, FeedbackActivity.class);
		// Submitting with nothing typed is refused with a toast, and the screen stays open.
		feedback.findViewById(R.id.feedback_comfirm).performClick();
		assertEquals("意见反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望增加更多影院");
		feedback.findViewById(R.id.feedback_comfirm).performClick();
		waitFor("the answer", feedback::isFinishing);
		assertEquals("感谢您的反馈，我们会尽快处理！", ShadowToast.getTextOfLatestToast());
		// The server keeps feedback in a feedback array; its first entry must hold the text sent.
		JSONObject stored = new JSONObject(StandInServer.call("GET", "/stand-in/state", null)).getJSONArray("feedback")
				.getJSONObject(0);
		assertEquals("希望增加更多影院", stored.getString("CONTENT"));
	}

	@Test
	public void theTicketGuideAndAboutUs() throws Exception {
		MoreActionsActivity more = more();
		more.findViewById(R.id.ticket_guide).performClick();
		assertNotNull(startedBy(more, TicketGuideActivity.class));
		more.findViewById(R.id.about_us).performClick();
		AboutUsActivity about = startedBy(more, AboutUsActivity.class);
		about.findViewById(R.id.telephone).performClick();
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008888888", call.getDataString());
		about.findViewById(R.id.email).performClick();
		// The email link starts a chooser; the mailto Intent it wraps is read from EXTRA_INTENT.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:support@mail.example", mail.getDataString());
	}
}
