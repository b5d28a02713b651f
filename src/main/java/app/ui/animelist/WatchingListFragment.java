package app.ui.animelist;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import com.dorteza.animex.android.R;

import org.json.JSONObject;

import app.network.JsonRequest;
import app.res.ApiConfig;
import app.theme.ToastHelper;
import app.anime.AnimeItem;

/**
 * Watching list fragment
 */
public class WatchingListFragment extends BaseListFragment
{
	
	private static final String TAG = WatchingListFragment.class.getSimpleName();
	/** The user list this fragment shows. */
	protected String listName = "watching";
	
	public WatchingListFragment()
	{
		watchingMode = true; // containing a watching list
	}
	
	/**
	 * Returns null when no username is known, even after falling back to the session id; callers
	 * must then skip the request.
	 */
	@Override
	protected String buildUrl(int start)
	{
		if (username == null)
		{
			username = session.getId();
		}
		
		if (username == null)
		{
			ToastHelper.make(requireActivity(), getString(R.string.error_happened)).show();
			return null;
		}
		// The start value is the offset into the watching list, e.g. 20 asks for items from the
		// twenty-first on.
		return ApiConfig.baseUrl + "/v4/user/" + username + "/animelist/" + listName + "?start_from=" + start;
	}
	
	/**
	 * A method that will remove swiped content from the list option on left to right swipe
	 *
	 * @param viewHolder     The ViewHolder which has been swiped by the user.
	 * @param swipeDirection Which direction the item has been swiped
	 */
	@Override
	public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int swipeDirection)
	{
		
		if (username == null)
		{
			username = session.getId();
		}
		if (username == null)
		{
			
			ToastHelper.make(requireActivity(), getString(R.string.error_happened)).show();
			return;
		}
		
		final int itemPosition = viewHolder.getAdapterPosition();
		final AnimeItem item = items.get(itemPosition);
		final String id = item.getPrimaryKey();
		
		String url = ApiConfig.baseUrl + "/v4/user/" + username + "/animelist/" + listName + "/" + id;
		
		// On a network error the removed item is put back at its old position.
		JsonRequest.createWithMethod(requireActivity(), Request.Method.DELETE, url, new JsonRequest.JsonCallback()
		{
			@Override
			public void onSuccess(JSONObject response)
			{
				// JsonRequest hands a reply with the error flag to onErrorMessage, which puts the row
				// back, so it does not reach this point.
				if (response.optBoolean("error"))
				{
					Log.e(TAG, "" + response.optString("message"));
				}
				else
				{
					Log.i(TAG, "" + response.optString("message"));
				}
			}
			
			@Override
			public void onErrorMessage(String error)
			{
				if (getActivity() != null) ToastHelper.make(getActivity(), error == null ? getString(R.string.delete_failed) : error).show();
				
				items.add(itemPosition, item);
				adapter.notifyItemInserted(itemPosition);
				
				
			}
		}).send();
		// The adapter position is read again here, after the request was sent.
		items.remove(viewHolder.getAdapterPosition());
		adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Swipe to delete is attached only when this list belongs to the logged-in user.
		if (hasOwnListAccess())
		{
			attachSwipeToDelete();
		}
	}
	
	
}
