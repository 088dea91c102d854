/*
 * Starts TestActivity through the shared AppHost and checks that clicking the input-type button
 * reveals its progress view with a fixed label.
 */
package cn.dalridex.safewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.dalridex.safewatch.AppHost;
import cn.dalridex.safewatch.R;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	private final AppHost host = new AppHost();

	@Test
	public void buttonShowsTheProgressViewWithItsText() {
		TestActivity test = (TestActivity) host.start(new Intent(host.app, TestActivity.class));
		// The progress view must start hidden, so the later isShowing check proves that the click,
		// not the layout, showed it.
		assertFalse(test.progressView.isShowing());
		test.findViewById(R.id.input_type_bt).performClick();
		assertTrue(test.progressView.isShowing());
		assertEquals("Test!!!!!!!!!", test.progressView.getText().toString());
	}
}
