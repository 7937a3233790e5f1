/*
 * Opens the prompt that asks the user to switch keyboards and checks that the select button leaves
 * it open while the close button finishes it.
 */
package com.garrobex.serialmagickeys.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.serialmagickeys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	@Test
	public void selectOpensPickerAndStaysCloseFinishes() {
		MessageActivity prompt = Robolectric.buildActivity(MessageActivity.class).setup().get();

		prompt.findViewById(R.id.btn_selectIME).performClick();
		assertFalse(prompt.isFinishing());

		prompt.findViewById(R.id.btn_selectClose).performClick();
		assertTrue(prompt.isFinishing());
	}
}
