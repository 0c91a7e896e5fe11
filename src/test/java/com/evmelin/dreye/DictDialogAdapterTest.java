/*
 * Checks DictDialogAdapter under Robolectric. add appends rows, and getView returns one TextView
 * per word, coloured by whether its position is even or odd. The colours must be right even when
 * getView is handed a view that was built for the other parity. deleteList empties the adapter.
 */
package com.evmelin.dreye;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Added words become rows; even rows are dark with white text. */
@RunWith(RobolectricTestRunner.class)
public class DictDialogAdapterTest {
	@Test
	public void wordsBecomeRowsEvenRowsDark() {
		DictDialogAdapter adapter = new DictDialogAdapter(RuntimeEnvironment.getApplication());
		adapter.add("apple");
		adapter.add("banana");
		// The ListView only serves as the parent that getView needs.
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		assertEquals(2, adapter.getCount());
		TextView even = (TextView) adapter.getView(0, null, list);
		// Passing the even row's view as convertView checks that a recycled view is recoloured for
		// its new position.
		TextView odd = (TextView) adapter.getView(1, even, list);
		assertEquals("banana", odd.getText().toString());
		assertEquals(0xFF000000, odd.getCurrentTextColor());
		assertEquals(0xFFF5E9BC, ((ColorDrawable) odd.getBackground()).getColor());
		// Reusing the odd row's view for row 0 checks that the colours switch back as well.
		TextView again = (TextView) adapter.getView(0, odd, list);
		assertEquals(0xFFFFFFFF, again.getCurrentTextColor());
		assertEquals(0xFFC17E2F, ((ColorDrawable) again.getBackground()).getColor());
		adapter.deleteList();
		assertEquals(0, adapter.getCount());
	}
}
