/*
 * Reuses StartFlowTest's prepare, splashUntilNext, findList and waitFor, so the app is set up
 * exactly as in the start-path tests against a StubServer started with port 0. MainActivity is
 * built from whatever intent the splash screen started. The wait ends only once the Home
 * fragment's list reports more than one item. Each position is then bound by hand and its visible
 * texts printed joined by bars. The server is stopped in a finally block, so a timed-out wait does
 * not leave it running.
 */
package com.dorteza.animex.android;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.SplashScreen;
import com.dorteza.animex.android.activities.StartFlowTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Starts the program: the stand-in server, then SplashScreen in Robolectric against it; the app
 * goes on to MainActivity and this prints what the Home tab lists. Not a test (surefire's default
 * includes skip it): run with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Collects, depth first and in child order, the text of every visible TextView under the view
     * whose text is not empty, so rows with only hidden or blank labels print nothing.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void run() {
        StubServer server = StubServer.start(0);
        try {
            StartFlowTest.prepare(server);
            System.out.println("stub server: " + server.baseUrl());
            Intent next = StartFlowTest.splashUntilNext(new Intent());
            System.out.println("SplashScreen -> " + next.getComponent().getShortClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            StartFlowTest.waitFor(() -> StartFlowTest.findList(home.requireView()).getAdapter().getItemCount() > 1);
            RecyclerView list = StartFlowTest.findList(home.requireView());
            RecyclerView.Adapter adapter = list.getAdapter();
            System.out.println("Home tab (" + main.getTitle() + "):");
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Binding each position into a new holder of that position's view type reads every
                // item, whichever rows the list itself has created.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                List<String> row = new ArrayList<>();
                texts(holder.itemView, row);
                if (!row.isEmpty()) System.out.println("  " + String.join(" | ", row));
            }
        } finally {
            server.stop();
        }
    }
}
