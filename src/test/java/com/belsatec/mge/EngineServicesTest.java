/*
 * Checks the services MgeAndroidActivity gives the engine: the chat input box, the loading
 * spinner, opening a URL, the system message that leaves the game, the back-key question and small
 * getters. Each call posts its work to the main looper, so tests idle() before looking at views or
 * dialogs, and engine() shows what was passed on.
 */
package com.belsatec.mge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.belsatec.tjsanguo.djoy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class EngineServicesTest extends GameHarness {
	@Test
	public void inputBoxSendsTheTypedTextOrCloses() {
		activity.ShowInputBox();
		idle();
		GamePlatform platform = GamePlatform.mInstance;
		((EditText) platform.m_pMaskFrame.findViewById(R.id.edit_chat_content)).setText("你好 hi");
		platform.m_pMaskFrame.findViewById(R.id.btn_ok).performClick();
		assertEquals("nativeOnEditCall(你好 hi)", engine().get(engine().size() - 1));
		// OK sends the text and removes the input box from the mask frame.
		assertEquals(0, platform.m_pMaskFrame.getChildCount());

		activity.ShowInputBox();
		idle();
		platform.m_pMaskFrame.findViewById(R.id.btn_cancel).performClick();
		assertEquals(0, platform.m_pMaskFrame.getChildCount());
		// Cancel closes the box without a call, so both rounds together leave one
		// nativeOnEditCall.
		assertEquals(1, engine().stream().filter(call -> call.startsWith("nativeOnEditCall")).count());
	}

	@Test
	public void loadingSpinnerShowsAndHides() {
		activity.showLoading(true);
		idle();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
		activity.showLoading(false);
		idle();
		assertFalse(spinner.isShowing());
	}

	@Test
	public void systemMessageAndOpenUrl() {
		activity.systemOpenUrl("http://127.0.0.1/news");
		idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/news", view.getDataString());

		activity.popSystemMessage("服务器维护中");
		idle();
		final AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(message).getTitle());
		assertEquals("服务器维护中", shadowOf(message).getMessage());
		// Confirming the message ends the process with status 0; assertExits traps the exit.
		assertExits(() -> {
			message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		});
		// Before exiting, the game starts the home screen.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void backKeyAsksBeforeLeaving() {
		// The back key is consumed and asks whether to leave; the negative button just closes the
		// question.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.desp_exit_game), shadowOf(question).getMessage());
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(question.isShowing());

		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		final AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertExits(() -> {
			again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		});
		// Other keys are not consumed.
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void smallGettersAnswerFromPlatformAndSystem() {
		activity.setServerId("12");
		assertEquals("12", GamePlatform.mInstance.mServerId);
		// Before any login, the uid is 0 and the nickname is null.
		assertEquals(0, activity.getUid());
		assertNull(activity.getNickName());
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
		// The MAC address comes from the WifiManager's connection info.
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		assertEquals("0a:1b:2c:3d:4e:5f", activity.getMacAddress());
	}
}
