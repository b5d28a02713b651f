package app.ui.animelist;

/**
 * Completed list fragment: the watching list's screen on the user's "completed" list.
 */
public class CompletedListFragment extends WatchingListFragment
{
	public CompletedListFragment()
	{
		// a completed list has no list mode of its own
		watchingMode = false;
		// These are set in the constructor, so they hold before any lifecycle callback of the
		// inherited screen runs.
		listName = "completed";
	}
}
