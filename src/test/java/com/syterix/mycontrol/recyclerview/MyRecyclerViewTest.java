/*
 * Checks that MyRecyclerView's item click listener reports the adapter position, the list itself
 * and the clicked row view, both before and after scrolling. The adapter gives 20 TextView rows of
 * 100 px in a 400 px list, so only the first rows are attached at first. Clicking child 2 reports
 * row 2. After scrollToPosition(15), the last attached child is row 15, so the reported position
 * must come from the adapter and not from the child index.
 */
package com.syterix.mycontrol.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyRecyclerViewTest {

	@Test
	public void aTapOnARowReportsItsAdapterPositionAlsoAfterScrolling() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyRecyclerView list = new MyRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				TextView row = new TextView(parent.getContext());
				// Fixed 100 px rows make the number of rows that fit in 400 px known.
				row.setLayoutParams(new RecyclerView.LayoutParams(320, 100));
				return new RecyclerView.ViewHolder(row) {
				};
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				((TextView) holder.itemView).setText("row" + position);
			}

			@Override
			public int getItemCount() {
				return 20;
			}
		});
		List<String> clicks = new ArrayList<>();
		list.setOnItemClickListener((position, parent, view) -> {
			// The parent given to the listener must be the list itself.
			assertSame(list, parent);
			clicks.add(position + ":" + ((TextView) view).getText());
		});
		activity.setContentView(list, new ViewGroup.LayoutParams(320, 400));
		// Idling the looper runs the first layout, so children exist before clicking.
		shadowOf(Looper.getMainLooper()).idle();

		list.getChildAt(2).performClick();
		list.scrollToPosition(15);
		shadowOf(Looper.getMainLooper()).idle();
		// Its child index is small, yet the listener must report 15.
		list.getChildAt(list.getChildCount() - 1).performClick();
		assertEquals(Arrays.asList("2:row2", "15:row15"), clicks);
	}
}
