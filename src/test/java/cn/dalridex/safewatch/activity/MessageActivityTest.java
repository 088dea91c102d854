/*
 * Starts MessageActivity by itself through AppHost and checks that it stays open. It also checks
 * that the activity appears in ManbuApplication.activityList, the static list shared across the
 * app's activities.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.config.ManbuApplication;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
	private final AppHost host = new AppHost();

	@Test
	public void starts() {
		Activity message = host.start(new Intent(host.app, MessageActivity.class));
		assertTrue(message instanceof MessageActivity);
		assertFalse(message.isFinishing());
		assertTrue(ManbuApplication.activityList.contains(message));
	}
}
