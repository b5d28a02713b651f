/*
 * Base for fragments that page through a user's anime list, fetched as JSON and shown in a
 * RecyclerView. Subclasses supply each page's URL through buildUrl. onResume starts the first
 * load, loadMore fetches later pages from the current item count, and onRefresh clears the items
 * and restarts at offset zero. One JsonRequest is shared for paging and refreshes. The callback
 * from createLoadCallback appends parsed AnimeItems to the shared items list, clears the loading
 * state and spinner, and reports errors. When the list is the viewer's own and the session is
 * logged out, the rows are removed and a login prompt may appear.
 */
package app.ui.animelist;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.auth.ui.LoginActivity;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.AnimeListAdapter;
import cn.pedant.SweetAlert.SweetAlertDialog;
import app.auth.session.SessionManager;
import app.network.JsonRequest;
import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;
import app.ui.fragments.BaseRecyclerFragment;
import app.anime.AnimeItem;

public abstract class BaseListFragment extends BaseRecyclerFragment
{
	private static final String TAG = BaseListFragment.class.getSimpleName();
	/**
	 * Backing list handed to the adapter; callbacks append to it and refresh clears it in place,
	 * so the adapter keeps seeing the same list object.
	 */
	protected final ArrayList<AnimeItem> items = new ArrayList<>();
	protected AnimeListAdapter adapter;
	protected SessionManager session = SessionManager.getInstance();
	/**
	 * Mode flags are set by subclass constructors and copied onto every AnimeItem parsed from a
	 * page.
	 */
	protected boolean watchingMode;
	protected boolean planningMode;
	protected boolean onHoldMode;
	protected String username;
	/**
	 * Created on first load, then reused with a new base URL for later pages and refreshes;
	 * cancelled on refresh and destroy.
	 */
	protected JsonRequest currentRequest;
	protected boolean initialLoadDone = false;
	
	/**
	 * Computed in onCreate and recomputed in onResume only after a login that happened since
	 * creation.
	 */
	private boolean isOwnList;
	private boolean wasLoggedIn;
	
	
	/**
	 * Runs as the warning dialog's dismiss listener, so the login screen opens only after the
	 * dismiss animation ends.
	 */
	private void openLoginScreen(DialogInterface dialog)
	{
		startActivity(new Intent(requireActivity(), LoginActivity.class));
		
	}
	
	private void onLoginClicked(SweetAlertDialog dialog)
	{
		dialog.setOnDismissListener(this::openLoginScreen);
		dialog.dismissWithAnimation();
	}
	
	private void promptLogin()
	{
		LoadingDialog
				.showLoading(requireActivity(), LoadingDialog.WARNING_TYPE)
				.setTitleText(getString(R.string.you_have_to_login_first))
				.setConfirmButton(getString(R.string.login), this::onLoginClicked)
				.setCancelButton(getString(R.string.close), SweetAlertDialog::dismissWithAnimation).show();
	}
	
	
	/**
	 * Returns the URL for a page starting at the given item offset, or null when none can be
	 * built, in which case every caller skips the request.
	 */
	protected abstract String buildUrl(int start);
	
	protected boolean hasOwnListAccess()
	{
		return isOwnList;
	}
	
	/**
	 * No-op by default; subclasses override it to act on the right swipe reported by
	 * attachSwipeToDelete.
	 */
	public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int swipeDirection)
	{
	
	
	}
	
	
	protected JsonRequest.JsonCallback createLoadCallback()
	{
		return new JsonRequest.JsonCallback()
		{
			@Override
			public void onApiError(JSONObject response, String error)
			{
				super.onApiError(response, error);
				Log.e(TAG, "apiError: " + error);
				// Paging is switched off, then two seconds later switched back on only if more
				// than one item is loaded.
				loadMoreEnabled = false;
				new Handler().postDelayed(this::resetLoadMore, 2000L);
				
				loading = false;
				adapter.setLoadingState(false, true);
				
				if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
				
				// The warning dialog needs both a message and an attached activity.
				if (error != null && getActivity() != null)
				{
					LoadingDialog.showLoading(getActivity(), LoadingDialog.WARNING_TYPE).setTitleText(error)
							.showCancelButton(false).show();
					
				}
			}
			
			private void resetLoadMore()
			{
				loadMoreEnabled = items.size() > 1;
			}
			
			@Override
			public void onFailure(Exception exception)
			{
				super.onFailure(exception);
				Log.e(TAG, "onFailed: " + exception.getMessage(), exception.getCause());
				loadMoreEnabled = false;
				new Handler().postDelayed(this::resetLoadMoreAfterFailure, 2000L);
				loading = false;
				
				adapter.setLoadingState(false, true);
				
				if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
				
				if (getActivity() != null)
				{
					String msg;
					if (exception.getMessage() != null)
					{
						msg = exception.getMessage();
					}
					else
					{
						msg = getString(R.string.error_on_loading);
					}
					
					// With rows already shown a toast is enough; an empty list gets a dialog that
					// offers a retry.
					if (items.size() > 0)
					{
						ToastHelper.make(getActivity(), msg).show();
					}
					else
					{
						LoadingDialog errorDialog = (LoadingDialog) LoadingDialog.showLoading(getActivity(), LoadingDialog.WARNING_TYPE)
								.setTitleText(msg);
						
						
						errorDialog.setConfirmText(getString(R.string.retry)).setConfirmClickListener(clickedDialog -> retryLoad(errorDialog, clickedDialog))
								.setCancelText(getString(R.string.close)).setCancelClickListener(SweetAlertDialog::dismissWithAnimation);
						
						
						errorDialog.show();
						
					}
				}
				
			}
			
			private void resetLoadMoreAfterFailure()
			{
				loadMoreEnabled = items.size() > 1;
			}
			
			private void retryLoad(LoadingDialog errorDialog, SweetAlertDialog clickedDialog)
			{
				// Any dismiss listener is cleared first, so only the refresh below follows the
				// dismissal.
				errorDialog.setOnDismissListener(null);
				clickedDialog.dismissWithAnimation();
				
				// The spinner is shown before onRefresh restarts loading from offset zero.
				swipeRefresh.setRefreshing(true);
				onRefresh();
			}
			
			@SuppressLint("NotifyDataSetChanged")
			@Override
			public void onSuccess(JSONObject response)
			{
				try
				{
					
					JSONArray array = response.getJSONArray("data");
					
					// An empty data array marks the end: endReached stops further paging and no
					// items are added.
					if (array.length() < 1)
					{
						// end of content
						endReached = true;
						loading = false;
						
						adapter.setLoadingState(false, true);
						
						if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
						return;
					}
					
					// Items are parsed in full API mode only while the session is logged in.
					boolean fullApiMode = session.isLoggedIn();
					for (int i = 0; i < array.length(); i++)
					{
						
						AnimeItem item = new AnimeItem(array.getJSONObject(i), fullApiMode, getActivity());
						item.setPlanningMode(planningMode);
						item.setOnHoldMode(onHoldMode);
						item.setWatchingMode(watchingMode);
						
						items.add(item);
					}
					loading = false;
					adapter.setLoadingState(false, false);
					
					if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
					
					// A full notify is used because a whole page of rows, of any length, was
					// appended.
					adapter.notifyDataSetChanged();
					
				}
				catch (JSONException e)
				{
					// A malformed reply keeps the rows already loaded and only reports the failure
					// and clears the loading state.
					e.printStackTrace();
					Log.e(TAG, "Failed read server response!", e.getCause());
					
					if (getActivity() != null) ToastHelper.make(getActivity(), getString(R.string.failed_in_reading_data)).show();
					loading = false;
					adapter.setLoadingState(false, true);
					
					if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
				}
			}
		};
	}
	
	
	public void attachSwipeToDelete()
	{
		

		// Zero drag directions and only right swipes, so rows can be swiped away but not
		// reordered.
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT)
		{
			@Override
			public boolean onMove(RecyclerView recyclerView,
								  RecyclerView.ViewHolder viewHolder,
								  RecyclerView.ViewHolder target)
			{
				return false;		 // We do not support move and drag
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
			{
				onItemSwiped(viewHolder, direction); // We swipe a single item out of its original position
			}
		}).attachToRecyclerView(recyclerView);
	}
	
	@Override
	public void loadMore(int actualItemsCount)
	{
		// Counts below 20 stop paging: with 15 items nothing is requested, while with 20 the next
		// request starts at offset 20.
		if (actualItemsCount < 20)
		{
			return;
		}
		
		String url = buildUrl(actualItemsCount);
		
		if (url == null)
		{
			return;
		}
		
		loading = true;
		
		adapter.setLoadingState(true, true);
		
		// The request object is built on first use; later calls only swap its base URL.
		if (currentRequest == null) currentRequest = JsonRequest.createSimple(getActivity(), url, createLoadCallback());
		currentRequest.setBaseUrl(url).send();
	}
	
	@SuppressLint("NotifyDataSetChanged")
	@Override
	public void onRefresh()
	{
		this.loadMoreEnabled = true;
		// Any pending request is cancelled before the items are cleared and loading restarts at
		// offset zero.
		if (currentRequest != null) currentRequest.cancel();
		
		this.loading = true;
		this.endReached = false;
		
		items.clear();
		adapter.notifyDataSetChanged();
		
		String url = buildUrl(0);
		// With no URL no callback will run, so the spinner is stopped here.
		if (url == null)
		{
			swipeRefresh.setRefreshing(false);
			return;
		}
		
		if (currentRequest == null) currentRequest = JsonRequest.createSimple(getActivity(), url, createLoadCallback());
		currentRequest.setBaseUrl(url).send();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Recorded so onResume can spot a login that happened after creation.
		wasLoggedIn = session.isLoggedIn();
		// If no username passed (this is authenticated user)
		// Or username is passed and it is the same as authenticated user's.
		isOwnList = (username == null) ||
				(session.isLoggedIn() && session.getId() != null &&
						Objects.equals(username, session.getId()));
		
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (currentRequest != null) currentRequest.cancel();
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		final boolean isLoggedIn = session.isLoggedIn();
		
		// If this is not a logged at start but now it is logged
		if (!wasLoggedIn && isLoggedIn)
		{
			// Same rule as onCreate without the login check, which the enclosing condition already
			// guarantees.
			isOwnList = (username == null) ||
					(session.getId() != null && Objects.equals(username, session.getId()));
		}
		
		// Own list while logged out: prompt only if visible, and remove loaded rows with an exact
		// range, for example 12 items gives notifyItemRangeRemoved(0, 12).
		if (hasOwnListAccess() && !isLoggedIn)
		{
			if (this.isVisible())
			{
				promptLogin();
			}
			
			
			int size = items.size();
			if (size > 0)
			{
				items.clear();
				adapter.notifyItemRangeRemoved(0, size);
			}
			return;
		}
		// Load an initial data for this fragment
		if (!initialLoadDone)
		{
			// Set before loading so later resumes never start another initial load; reloads go
			// through onRefresh.
			initialLoadDone = true;
			
			// Rows present while the spinner runs mean data is already loaded, so only the spinner
			// is stopped.
			if (items.size() > 0 && swipeRefresh.isRefreshing())
			{
				// items are already loaded
				swipeRefresh.setRefreshing(false);
				return;
			}
			String url = buildUrl(0);
			
			if (url != null)
			{
				swipeRefresh.setRefreshing(true);
				// Here a new request object replaces any existing one instead of being reused as
				// in loadMore and onRefresh.
				this.currentRequest = JsonRequest.createSimple(getActivity(), url, createLoadCallback());
				currentRequest.send();
			}
			else
			{
				Log.e(TAG, "Url is null!");
			}
			
		}
	}
	
	@Override
	protected String getTitle()
	{
		return null;
	}
	
	@Override
	protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter()
	{
		// The adapter wraps the same items list, so changes to it appear after the notify calls
		// above.
		adapter = new AnimeListAdapter(getActivity(), recyclerView, items)
		{
		};
		return adapter;
	}
}
