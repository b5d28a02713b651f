/*
 * Shows one anime's detail screen: banner and poster, metadata, genres, studios, synopsis, related
 * titles and characters. On a fresh start, onCreate shows a blocking loader and requests the
 * details with related titles. On success it requests the character list, and the loader closes
 * only once both requests are done. A response that arrives before the view exists is kept raw and
 * bound in onViewCreated, and viewReady tells the callbacks which path applies. Once loading is
 * done, onSaveInstanceState stores the item and both lists as JSON, so a recreated fragment
 * rebuilds from the bundle without the network. The adapters wrap the characters and relatedAnime
 * lists themselves, so parsing fills those lists in place and then refreshes the adapters.
 */
package app.details;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.SearchActivity;
import com.dorteza.animex.android.characters.CharacterDetailsActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.anime.api.UserSession;
import app.anime.model.CharacterModel;
import app.network.JsonRequest;
import app.network.RequestManager;
import app.res.ApiConfig;
import app.theme.AppUtils;
import app.theme.FavoriteManager;
import app.theme.FullScreenProgressDialog;
import app.theme.PermissionUtils;
import app.ui.dialog.LoadingDialog;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import adapters.AnimeListAdapter;

import app.anime.AnimeItem;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import menus.AnimeOptionsMenu;

import com.google.gson.reflect.TypeToken;

import adapter.CharacterAdapter;

import com.android.volley.toolbox.JsonObjectRequest;

import stream.custombutton.CustomButton;

public class AnimeDetailsFragment extends Fragment {
    private static final String TAG = AnimeDetailsFragment.class.getSimpleName();
    /**
     * Set true only at the end of onViewCreated; until then onSuccess just stores the response in
     * animeJson instead of touching views that do not exist yet.
     */
    private boolean viewReady = false;
    private ImageView headImage;
    private ImageView posterImage;
    private AnimeItem anime;
    private TextView titleText, typeText, scoreText, statusText, ageText, yearText;
    private TextView storyText;
    private AnimeListAdapter relatedAdapter;
    private CharacterAdapter characterAdapter;
    private RecyclerView charactersList;
    private RecyclerView relatedList;
    private FlexboxLayout genresLayout;
    /**
     * Starts true so the loader cannot close after the details alone; it is set again whenever a
     * characters request is sent and cleared by both its success and error handlers.
     */
    private boolean loadingCharacters = true;

    private TextView charactersTitleText;
    private TextView relatedTitleText;
    private TextView studiosText;
    private Button optionsButton;
    private ToggleButton favoriteToggle;
    /**
     * True while a show or hide animation of the button bar runs; toggleButtons ignores calls
     * meanwhile, so fast scrolling cannot start overlapping animations.
     */
    private boolean animating;
    private ScrollView scrollView;
    private LinearLayoutCompat buttonsContainer;
    private JsonRequest loadRequest;
    private UserSession session;
    /**
     * Raw details and characters responses are kept so onViewCreated can bind them if they arrived
     * before the view was built.
     */
    private JSONObject animeJson;
    private JSONObject charactersJson;
    private JsonObjectRequest charactersRequest;
    private FullScreenProgressDialog loadingDialog;
    /**
     * The adapters built in onCreate hold these very list objects, so once the adapters exist the
     * lists must be filled in place with clear and add, not replaced; the restore branch of
     * onCreate replaces them before the adapters are made.
     */
    private List<CharacterModel> characters = new ArrayList<>();
    private List<AnimeItem> relatedAnime = new ArrayList<>();

    /**
     * Inflates one genre chip with no parent, which is why the layout params are set by hand;
     * setMargins takes pixels, so chips get 5px gaps at top and right.
     */
    private View createGenreView(String genre) {
        View v = LayoutInflater.from(requireActivity()).inflate(R.layout.row_item_genres, null);

        CustomButton genreButton = v.findViewById(R.id.row_item_genres_customButton);
        genreButton.setText(genre);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,5,5,0);

        v.setLayoutParams(params);
        return v;
    }

    /**
     * Packs the item into the arguments bundle, which onCreate unpacks with AnimeItem.fromBundle;
     * fragment arguments are also restored by the framework after recreation.
     */
    public static AnimeDetailsFragment newInstance(AnimeItem anime) {
        AnimeDetailsFragment fragment = new AnimeDetailsFragment();
        fragment.setArguments(AnimeItem.toBundle(anime));
        return fragment;
    }

    private void dismissLoadingDialog(){
        // Closes the loader only once both the details request and the characters request have
        // finished, whichever ends last. Assumes loadRequest was set in onCreate, which happens
        // whenever the loader is made there.
        if(loadingDialog != null && !loadRequest.isRunning() && !loadingCharacters){
            loadingDialog.dismiss();
        }
    }

    /**
     * Passes -1 as the position because the item is not in a list here. The listener copies the
     * watching, completed and dropped flags back onto this fragment's anime, or clears all three
     * on uncheck.
     */
    private void showOptionsMenu(View v){
        AnimeOptionsMenu optionsMenu = new AnimeOptionsMenu(requireActivity(),v,anime,-1,new AnimeOptionsMenu.OptionsListener(){

            @Override
            public void onChecked(AnimeItem anime, int position) {
                AnimeDetailsFragment.this.anime.setWatching(anime.isWatching());
                AnimeDetailsFragment.this.anime.setCompleted(anime.isCompleted());
                AnimeDetailsFragment.this.anime.setDropped(anime.isDropped());
            }

            @Override
            public void onUnchecked(AnimeItem anime, int position) {
                AnimeDetailsFragment.this.anime.setWatching(false);
                AnimeDetailsFragment.this.anime.setCompleted(false);
                AnimeDetailsFragment.this.anime.setDropped(false);
            }
        });
        optionsMenu.show();
    }

    /**
     * Chooses add or remove from the flag before flipping it, so a non-favourite is added and then
     * marked favourite. The ToggleButton flips its own checked state on click, so it is not set
     * here.
     */
    private void toggleFavorite(View v){
        if(anime.isFavorite()){
            FavoriteManager.getInstance(requireActivity()).removeFavorite(anime);
        } else {
            FavoriteManager.getInstance(requireActivity()).addFavorite(anime);
        }
        anime.setFavorite(!anime.isFavorite());
    }

    // Scrolling down hides the buttons, scrolling up shows them again
    private void onScrollChanged(View v,int x,int y,int oldX,int oldY){
        // Example: y going from 120 to 180 hides the bar and 180 to 120 shows it; equal values, as
        // with a horizontal-only change, return without doing anything.
        boolean hideButtons;
        if (y > oldY) { hideButtons = true;
        } else if (y < oldY) { hideButtons = false;
        } else { return; }
        toggleButtons(hideButtons);
    }

    /**
     * The exit button dismisses with animation and finishes the activity. The dismiss listeners
     * below finish it too when the dialog is closed another way, so neither the no-result nor the
     * error dialog leaves an empty screen behind.
     */
    private void dismissNoResultAndExit(SweetAlertDialog dialog){
        dialog.dismissWithAnimation();
        requireActivity().finish();
    }

    private void onNoResultDismissed(DialogInterface dialog){
        requireActivity().finish();
    }

    private void dismissErrorAndExit(SweetAlertDialog dialog){
        dialog.dismissWithAnimation();
        requireActivity().finish();
    }

    private void onErrorDismissed(DialogInterface dialog){
        requireActivity().finish();
    }

    /**
     * Clears loadingCharacters before parsing so dismissLoadingDialog can close the loader; the
     * raw response is stored first so onViewCreated can parse it again for a rebuilt view.
     */
    private void onCharactersLoaded(JSONObject response){
        charactersJson = response;
        loadingCharacters = false;
        parseCharacters(response);
        dismissLoadingDialog();
    }

    /**
     * A failed characters load is not fatal: it only logs and clears the flag so the loader can
     * still close, and the characters section keeps its layout state.
     */
    private void onCharactersError(VolleyError err){
        err.printStackTrace();
        Log.e(TAG,"Failed to load anime characters!",err.getCause());
        loadingCharacters = false;
        dismissLoadingDialog();
    }

    /**
     * Orders strings by length, shortest first. Lengths are never negative, so the subtraction
     * cannot overflow; e.g. "Drama" (5) sorts before "Action" (6).
     */
    private static int compareByLength(String a, String b) {
        return a.length() - b.length();
    }

    /**
     * Sends the comma-joined studio names built by showStudios to the search screen as the
     * FILTER_STUDIOS extra.
     */
    private void openSearchWithStudios(StringBuilder studios,View v){
        Intent intent = new Intent(requireActivity(), SearchActivity.class);
        intent.putExtra("FILTER_STUDIOS",studios.toString());
        startActivity(intent);
    }

    /**
     * Replaces the truncated synopsis with the full text and drops the click listener, so the
     * expansion happens once and later taps do nothing.
     */
    private void expandStory(View v){
        storyText.setOnClickListener(null);
        storyText.setText(anime.getSynopsis());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session's login state sets the cache flags below and is passed to the AnimeItem
        // built from the response in bindAnimeDetails.
        session = UserSession.getInstance(requireActivity());
        if(getArguments() != null){
            // The arguments hold the item given to newInstance; its primary key forms the details
            // URL below.
            anime = AnimeItem.fromBundle(getArguments());
        }

        // The request and the loader run on a fresh start, and after a restore whose bundle holds
        // no model because loading had not finished. Otherwise data comes only from the bundle.
        if (savedInstanceState == null || !savedInstanceState.containsKey("jsonAnimeModel")) {
            loadingDialog = FullScreenProgressDialog.create(requireActivity());
            // Not cancelable, so the user cannot close the loader with the back button while the
            // requests run; only dismissLoadingDialog closes it.
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            // Example: with base URL B and primary key 42, the request goes to B/v3/anime/42/info,
            // with related=true added below.
            loadRequest = JsonRequest.createSimple(requireActivity(), String.format(Locale.ENGLISH,"%s/v3/anime/%s/info",ApiConfig.baseUrl,anime.getPrimaryKey()), new JsonRequest.JsonCallback() {
                // Removes the dismiss listener before dismissing; otherwise closing the dialog
                // would finish the activity. The same request is then sent again, and the loader,
                // which is not closed on error, still covers the screen.
                private void retry(SweetAlertDialog errorDialog,SweetAlertDialog dialog){
                    errorDialog.setOnDismissListener(null);
                    dialog.dismissWithAnimation();
                    loadRequest.send();
                }

                private void onRetryDismissed(DialogInterface dialog){
                    requireActivity().finish();
                }

                @Override
                public void onErrorMessage(String message) {
                    SweetAlertDialog errorDialog = LoadingDialog.showLoading(requireActivity(),SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(message == null ? getString(R.string.error_happened) : message)
                            .setCancelButton(getString(R.string.close),SweetAlertDialog::dismissWithAnimation);
                    errorDialog.setConfirmButton(getString(R.string.retry),dialog-> retry(errorDialog,dialog));
                    errorDialog.setOnDismissListener(dialog -> onRetryDismissed(dialog));
                    errorDialog.show();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    animeJson = response;
                    if(viewReady){
                        bindAnimeDetails(response);
                    }
                    requestCharacters();
                }
            });

            // The related=true parameter asks for related titles, which bindAnimeDetails reads
            // from data.related.data.
            loadRequest.setUseCache(!session.isLoggedIn())
                    .setSkipCache(!session.isLoggedIn())
                    .addQueryParam("related",true)
                    .send();

        } else {
            // Restore path: rebuilds the lists and the item from the JSON strings written by
            // onSaveInstanceState. A missing key keeps the field's current value, either the empty
            // list or the item from the arguments.
            Gson gson = new Gson();
            if(savedInstanceState.containsKey("jsonAnimeRelatedList")){
                this.relatedAnime = gson.fromJson(savedInstanceState.getString("jsonAnimeRelatedList"),new TypeToken<List<AnimeItem>>() {}.getType());
            }
            if(savedInstanceState.containsKey("jsonAnimeCharactersList")){
                this.characters = gson.fromJson(savedInstanceState.getString("jsonAnimeCharactersList"),new TypeToken<List<CharacterModel>>() {}.getType());
            }

            if(savedInstanceState.containsKey("jsonAnimeModel")){
                this.anime = gson.fromJson(savedInstanceState.getString("jsonAnimeModel"),new TypeToken<AnimeItem>() {}.getType());
            }
        }

        // The adapters are made after both branches so they wrap whichever list objects are final,
        // restored or empty. Tapping a character opens its details screen with a fade transition.
        characterAdapter = new CharacterAdapter(characters){

            @Override
            protected void onItemClick(CharacterModel card) {
                Intent intent = new Intent(getActivity(), CharacterDetailsActivity.class);
                intent.putExtras(card.toBundle());
                startActivity(intent);
                requireActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        };
        relatedAdapter = new AnimeListAdapter(requireActivity(),(ArrayList<AnimeItem>) relatedAnime,1){
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_anime_details, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests so their callbacks, which call requireActivity() and touch
        // views, are not meant to run after the fragment is gone. Volley delivers no response for
        // a cancelled characters request.
        if(loadRequest != null && loadRequest.isRunning()){
            loadRequest.cancel();
        }
        if(charactersRequest != null){
            charactersRequest.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is kept while the details or the characters are still loading, so the
        // recreated fragment loads them again.
        if(loadRequest != null && (loadRequest.isRunning() || loadingCharacters)) return;
        // Saves the item, the related list and the characters as JSON under three keys; the
        // jsonAnimeModel key is what onCreate and onViewCreated test to take the restore path.
        // When loadRequest is null, as in a fragment itself built from a bundle, the save always
        // happens.
        Gson gson = new Gson();
        String jsonRelated = gson.toJson(this.relatedAnime,new TypeToken<List<AnimeItem>>() {}.getType());
        String jsonCharacters = gson.toJson(this.characters,new TypeToken<List<CharacterModel>>() {}.getType());
        String jsonModel = gson.toJson(this.anime,new TypeToken<AnimeItem>() {}.getType());

        savedInstanceState.putString("jsonAnimeRelatedList",jsonRelated);
        savedInstanceState.putString("jsonAnimeCharactersList",jsonCharacters);
        savedInstanceState.putString("jsonAnimeModel",jsonModel);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headImage = view.findViewById(R.id.fragment_anime_details_headImage);
        posterImage = view.findViewById(R.id.fragment_anime_details_imagePoster);
        charactersList = view.findViewById(R.id.fragment_anime_details_recyclerViewCharacters);
        relatedList = view.findViewById(R.id.fragment_anime_details_recyclerViewRelatedAnime);
        storyText = view.findViewById(R.id.fragment_anime_details_tvStory);
        titleText = view.findViewById(R.id.fragment_anime_details_animeTitle);
        typeText = view.findViewById(R.id.fragment_anime_details_tvType);
        scoreText = view.findViewById(R.id.fragment_anime_details_textViewScore);
        statusText = view.findViewById(R.id.fragment_anime_details_tvStatus);
        ageText = view.findViewById(R.id.fragment_anime_details_tvAge);
        yearText = view.findViewById(R.id.fragment_anime_details_tvYear);
        studiosText = view.findViewById(R.id.fragment_anime_details_tvStudios);
        genresLayout = view.findViewById(R.id.fragment_anime_details_genresFlexboxLayout);
        charactersTitleText = view.findViewById(R.id.fragment_anime_details_tvCharactersTitle);
        relatedTitleText = view.findViewById(R.id.fragment_anime_details_tvRelatedAnimeTitle);
        favoriteToggle = view.findViewById(R.id.fragment_anime_details_btnFavorite);
        optionsButton = view.findViewById(R.id.fragment_anime_details_btnOptions);
        scrollView = view.findViewById(R.id.fragment_anime_details_scrollView);
        buttonsContainer = view.findViewById(R.id.fragment_anime_details_buttonsContainer);

        optionsButton.setOnClickListener(v-> showOptionsMenu(v));
        favoriteToggle.setOnClickListener(v -> toggleFavorite(v));
        // setOnScrollChangeListener exists only from API 23 (M); below that the button bar never
        // hides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener((v,x,y,oldX,oldY)-> onScrollChanged(v,x,y,oldX,oldY));
        }
        // On restore the related list is already filled, so it is shown here; on a fresh start it
        // is still empty and bindAnimeDetails shows it instead.
        if(relatedAnime.size() > 0){
            showRelatedAnime();
        }
        // A restored item goes straight to the views; otherwise a details response that came
        // before the view existed is bound now. If neither applies, onSuccess binds later, because
        // viewReady is true by then.
        if(savedInstanceState != null && anime != null && savedInstanceState.containsKey("jsonAnimeModel")){
            populateViews();
        } else {
            if(animeJson != null){
                bindAnimeDetails(animeJson);
            }
        }
        // Restored characters are shown directly; otherwise a stored raw response is parsed again,
        // which clears and refills the list.
        if(characters.size() > 0){
            showCharacters();
        } else {
            if(charactersJson != null){
                parseCharacters(charactersJson);
            }
        }

        // Set last, after all the bindings above, so an onSuccess that arrives from now on binds
        // directly.
        viewReady = true;
    }

    private void bindAnimeDetails(JSONObject response) {
        try{
            JSONObject animeData = response.getJSONObject("data");
            // An empty data object means no such anime: a warning dialog offers only exit, and any
            // dismissal finishes the activity.
            if(animeData.length() < 1){
                Dialog noResultDialog = LoadingDialog.showLoading(requireActivity(),SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.no_result))
                        .setConfirmButton(getString(R.string.exit),(dialog)-> dismissNoResultAndExit(dialog));
                noResultDialog.setOnDismissListener(dialog -> onNoResultDismissed(dialog));
                noResultDialog.show();
                return;
            }
            // The parsed item replaces the one from the arguments, so every later read, including
            // the characters URL, uses server data.
            anime = new AnimeItem(animeData,session.isLoggedIn(),requireActivity());
            populateViews();

            if(animeData.has("related")){
                JSONArray array = animeData.getJSONObject("related").getJSONArray("data");
                // A related item is compared by MAL id only when both ids are positive. Example:
                // current id 500 and related 300 gives betterRanked; related 700, or an equal 500,
                // gives worseRanked.
                for(int i = 0; i < array.length() ; i++){
                    AnimeItem item = new AnimeItem(array.getJSONObject(i),false,null);
                    if(anime.getMalId() > 0 && item.getMalId() > 0){
                        if(anime.getMalId() > item.getMalId()){
                            item.setBetterRanked(true);
                        } else {
                            item.setWorseRanked(true);
                        }
                    }
                    // Items are appended to the list the adapter already holds, so
                    // showRelatedAnime only needs to attach the adapter and refresh it.
                    relatedAnime.add(item);
                }
                showRelatedAnime();
            }

            // loadingCharacters starts true and the characters request is sent only after this
            // returns, so on this path the loader is normally closed later by the characters
            // handlers.
            dismissLoadingDialog();
        } catch (Exception e){
            e.printStackTrace();
            Dialog errorDialog = LoadingDialog.showLoading(requireActivity(),SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.error_happened))
                    .setConfirmButton(getString(R.string.exit),(dialog)-> dismissErrorAndExit(dialog));
            errorDialog.setOnDismissListener(dialog -> onErrorDismissed(dialog));
            errorDialog.show();
        }
    }

    private void parseCharacters(JSONObject data){
        try{
            // An error payload is logged with its status, which defaults to 0 when absent, and the
            // current list is left untouched.
            if(data.has("error")){
                int code = data.optInt("status",0);
                Log.e(TAG,String.format(Locale.ENGLISH,"Status:%d ,Message:%s ",code,data.optString("message")));
                Log.d(TAG,"Response: " + data.toString());
                return;
            }
            // The list is cleared only once the payload is known not to be an error, so an empty
            // data array leaves the list empty and nothing is shown.
            characters.clear();
            JSONArray array = data.getJSONArray("data");
            if(array.length() < 1){
                Log.d(TAG,"No characters!");
                return;
            }
            // Only the first 20 characters are shown
            int count = Math.min(array.length(), 20);
            for(int i = 0; i < count ; i++){
                JSONObject obj = array.getJSONObject(i);
                CharacterModel character = new CharacterModel();
                // The English role words Main and Supporting are replaced with localized labels;
                // any other role passes through unchanged.
                character.setRole(obj.getString("role").replace("Main","شخصية رئيسية").replace("Supporting","شخصية ثانوية"));

                JSONObject characterObj = obj.getJSONObject("character");
                character.setMalId(characterObj.getInt("mal_id"));
                character.setName(characterObj.getString("name"));
                character.setUrl(characterObj.getString("url"));

                JSONObject images = characterObj.getJSONObject("images");
                // The WebP URL is preferred, and jpg is used only when there is no webp object. A
                // missing field throws JSONException and ends the loop; characters read so far
                // stay in the list but are not shown.
                character.setImageUrl(images.has("webp") ?
                        images.getJSONObject("webp").getString("image_url") :
                        images.getJSONObject("jpg").getString("image_url")
                );
                characters.add(character);
            }
            showCharacters();
        } catch (JSONException e){
            e.printStackTrace();
            Log.e(TAG,"Failed to read characters json response!",e.getCause());
        }
    }

    /**
     * Sets the flag before enqueueing so dismissLoadingDialog waits for this request. The URL uses
     * the current item's MAL id, e.g. id 21 gives .../v4/anime/21/characters.
     */
    private void requestCharacters(){
        loadingCharacters = true;
        // This request goes to the public Jikan API, not to ApiConfig.baseUrl.
        charactersRequest = new JsonObjectRequest(Request.Method.GET, ApiConfig.characterApiUrl + "/v4/anime/" + anime.getMalId() + "/characters",null,response-> onCharactersLoaded(response),err->onCharactersError(err));
        Log.i(TAG,"Load anime characters-> " + charactersRequest.getUrl());
        RequestManager.getInstance(requireActivity()).enqueue(charactersRequest);
    }

    /**
     * Clears the old chips first so a rebind does not duplicate them. The sort is stable, so
     * genres of equal length keep their order: [Comedy, Action, Drama] becomes [Drama, Comedy,
     * Action]. Arrays.asList is a view of the array, so the sort also reorders the array passed
     * in.
     */
    private void showGenres(String[] genres){
        if(genres != null){
            List<String> genreList = Arrays.asList(genres);
            Collections.sort(genreList,(a,b)-> compareByLength(a,b));
            genresLayout.removeAllViews();
            for(String genre: genreList){
                View v = createGenreView(genre);
                genresLayout.addView(v);
            }
        }
    }

    /**
     * Trims each name and joins with commas and no spaces, e.g. ["A ", " B"] gives "A,B". An empty
     * array leaves the text and the click listener as they were.
     */
    private void showStudios(String[] studios){
        if(studios != null){
            StringBuilder joined = new StringBuilder();
            int i = 0;
            while (i < studios.length){
                joined.append(studios[i].trim());
                ++i;
                if(i != studios.length){
                    joined.append(",");
                }
            }
            if(!joined.toString().isEmpty()){
                studiosText.setText(joined.toString());
                studiosText.setOnClickListener(v -> openSearchWithStudios(joined,v));
            }
        }
    }

    private void populateViews() {
        // The banner falls back to the poster URL when null; fit() sizes the image to the view, so
        // it loads once the view is measured.
        Picasso.get().load(anime.getBannerUrl() != null ? anime.getBannerUrl() : anime.getImageUrl()).fit().centerCrop().into(headImage);

        // The corner radius is 11dp converted to pixels, so the rounding looks the same on every
        // screen density.
        int roundPx = (int)PermissionUtils.dpToPx(requireActivity(),11);
        Picasso.get().load(anime.getImageUrl()).fit().transform(new RoundedCornersTransformation(roundPx,0, RoundedCornersTransformation.CornerType.ALL)).into(posterImage);

        titleText.setText(anime.getTitle());
        statusText.setText(anime.getStatus());
        typeText.setText(AppUtils.localizeType(requireActivity(),anime.getType(),true));
        scoreText.setText(String.valueOf(anime.getScore()));

        favoriteToggle.setChecked(anime.isFavorite());

        showGenres(anime.getGenres());
        showStudios(anime.getStudios());

        ageText.setText(anime.getAgeRating());

        // With a season the text is the season then the year, e.g. "fall" and 2010 give "fall
        // 2010"; without one it is just the year.
        yearText.setText(anime.getSeason() != null ? String.format(Locale.ENGLISH, "%s %d", anime.getSeason(), anime.getReleaseYear()) : String.valueOf(anime.getReleaseYear()));
        if(anime.getSynopsis() != null){
            // A synopsis over 350 characters shows its first 350, an ellipsis and a coloured,
            // underlined label rendered from HTML, and tapping it calls expandStory. A null
            // synopsis leaves the text view as it was.
            if(anime.getSynopsis().length() > 350){
                storyText.setText(Html.fromHtml(anime.getSynopsis().substring(0,350) + "...<font color='#1b76d3'> <u>عرض المزيد</u></font>"));
                storyText.setOnClickListener(this::expandStory);
            } else {
                storyText.setText(anime.getSynopsis());
            }
        }
    }

    /**
     * Attaches the adapter on every call and refreshes positions 0 to size-1; an empty list only
     * logs and returns, leaving visibility unchanged.
     */
    private void showCharacters(){
        if(characters.size() < 1){
            Log.i(TAG,"showCharactersList: Method has been called with an empty list!");
            return;
        }
        charactersList.setAdapter(characterAdapter);
        characterAdapter.notifyItemRangeChanged(0,characters.size());

        charactersList.setVisibility(View.VISIBLE);
        charactersTitleText.setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern as showCharacters, for the related list and its title.
     */
    private void showRelatedAnime(){
        if(relatedAnime.size() < 1){
            Log.i(TAG,"showRelatedList: Method has been called with an empty list!");
            return;
        }
        relatedList.setAdapter(relatedAdapter);
        relatedAdapter.notifyItemRangeChanged(0,relatedAnime.size());

        relatedList.setVisibility(View.VISIBLE);
        relatedTitleText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only a VISIBLE bar and shows only an INVISIBLE one, so repeated scroll events in one
     * direction do nothing after the first.
     */
    private void toggleButtons(boolean hideButtons){
        if(animating){
            Log.i(TAG,"toggleButtons: animationStarted=true");
            return;
        }
        ViewPropertyAnimator animator;
        AnimatorListenerAdapter adapter;
        if (hideButtons && buttonsContainer.getVisibility() == View.VISIBLE) {
            animating = true;
            // Slides the bar down by its own height while fading it out over 300 ms; it becomes
            // INVISIBLE at the end, so it keeps its layout space.
            animator = buttonsContainer
                    .animate()
                    .translationY(buttonsContainer.getHeight())
                    .alpha(0.0f)
                    .setDuration(300);

            adapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    buttonsContainer.setVisibility(View.INVISIBLE);
                    animating = false;
                }
            };

        } else if (!hideButtons && buttonsContainer.getVisibility() == View.INVISIBLE){
            animating = true;
            // Made VISIBLE before animating so the fade-in and the slide back to 0 can be seen.
            buttonsContainer.setVisibility(View.VISIBLE);

            animator = buttonsContainer
                    .animate()
                    .translationY(0)
                    .alpha(1.0f)
                    .setDuration(300);

            adapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animating = false;
                }
            };
        } else {
            return;
        }
        // The listener clears animating at the end; ViewPropertyAnimator starts on its own, so no
        // start() call is needed.
        animator.setListener(adapter);
    }
}
