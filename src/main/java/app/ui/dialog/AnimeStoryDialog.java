/*
 * Shows one anime's details in a dialog: loadAnime shows a spinner, requests the info endpoint for
 * the given path and, when the data object is non-empty, fills the title, synopsis, genres,
 * studios and age rating through the chainable setters. The setters can also be called directly;
 * each skips null input and leaves its view as the layout set it, and the story card and footer
 * are revealed only when a setter gets data for them. The pending request is kept in fetchTask so
 * that dismissing the dialog cancels it. An error or an empty result shows a toast and dismisses
 * the dialog.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.flexbox.FlexboxLayout;
import com.dorteza.animex.android.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import stream.custombutton.CustomButton;

import app.theme.ThemeManager;
import app.theme.ToastHelper;
import app.res.ApiConfig;
import app.network.JsonRequest;
import app.anime.AnimeItem;

public class AnimeStoryDialog extends Dialog {

    private final Context context;
    private FlexboxLayout genresLayout;
    private LinearLayout footerLayout;
    private SpinKitView progressView;
    private CardView storyCard;

    private TextView studiosView;
    private TextView ageView;
    private TextView titleView;
    private TextView storyView;

    /**
     * Last request started by loadAnime and read by onDismissed to cancel it; it stays null until
     * loadAnime runs.
     */
    private JsonRequest fetchTask;

    /**
     * Inflates one genre chip with no parent, so its layout params are set here by hand;
     * setMargins takes pixels, giving each chip a 5 px gap above and to its right.
     */
    private View createGenreView(String genre) {

        View view = LayoutInflater.from(context).inflate(R.layout.row_item_genres,null);

        CustomButton button = view.findViewById(R.id.row_item_genres_customButton);

        button.setText(genre);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(0,5,5,0);

        view.setLayoutParams(params);
        return view;
    }


    /**
     * The dialog comes back unshown, so callers chain loadAnime or the setters and then call
     * show().
     */
    public static AnimeStoryDialog create(Context context){
        return new AnimeStoryDialog(context);
    }

    private AnimeStoryDialog(Context context) {
        super(context, ThemeManager.getAlertDialogTheme(context));
        this.context = context;
        initViews();
    }

    private void initViews(){
        // setContentView must run before the findViewById calls, or they would return null and
        // every setter would fail.
        setContentView(R.layout.dialog_anime_story);
        progressView = findViewById(R.id.dialog_anime_story_progressBar);
        titleView = findViewById(R.id.dialog_anime_story_title);
        storyView = findViewById(R.id.dialog_anime_story_textStory);
        genresLayout = findViewById(R.id.dialog_anime_story_genresFlexboxLayout);
        studiosView = findViewById(R.id.dialog_anime_story_studios);
        ageView = findViewById(R.id.dialog_anime_story_age);
        storyCard = findViewById(R.id.dialog_anime_story_cardTextStory);
        footerLayout = findViewById(R.id.dialog_anime_story_footerContainer);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Set the background of the window to be transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The listener fires on cancel, on an outside touch and on the dismiss calls in the
        // request callbacks, so a request still in flight is cancelled however the dialog closes.
        setOnDismissListener(this::onDismissed);

    }

    private void onDismissed(DialogInterface dialog) {
       if(fetchTask!=null){
           fetchTask.cancel();
       }
    }

    /**
     * Orders strings shortest first; the subtraction cannot overflow because string lengths are
     * non-negative ints.
     */
    private static int compareByLength(String s1, String s2) {
        return s1.length() - s2.length();
    }

    /**
     * The optional title appears before the response arrives; the path is inserted as is between
     * /v3/anime/ and /info after ApiConfig.baseUrl.
     */
    public AnimeStoryDialog loadAnime(String title, String path){

        if(title !=null){
            setTitleText(title);
        }
        progressView.setVisibility(View.VISIBLE);

        (fetchTask = JsonRequest.createSimple(context, ApiConfig.baseUrl + "/v3/anime/" + path + "/info", new JsonRequest.JsonCallback() {
            @Override
            public void onErrorMessage(String errorMessage) {
                String message = errorMessage == null ? context.getString(R.string.failed_in_reading_data) : errorMessage;
                ToastHelper.makeText(context, message).show();
                dismiss();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try{
                    JSONObject jsonObject = response.getJSONObject("data");
                    // An empty data object counts as no result, while a missing data key throws
                    // JSONException and ends in the catch below.
                    if(jsonObject.length()<1){
                        ToastHelper.makeText(context, context.getString(R.string.no_result)).show();
                        dismiss();
                        return;
                    }
                    // The spinner is hidden only here, once data is known to be present; the error
                    // paths dismiss the dialog instead.
                    progressView.setVisibility(View.GONE);

                    AnimeItem animeItem = new AnimeItem(jsonObject, false, null);

                    setTitleText(animeItem.getTitle())
                            .setStory(animeItem.getSynopsis())
                            .setGenres(animeItem.getGenres())
                            .setStudios(animeItem.getStudios())
                            .setAge(animeItem.getAgeRating());
                }catch (JSONException e){
                    e.printStackTrace();
                    ToastHelper.makeText(context, context.getString(R.string.failed_in_reading_data)).show();
                    dismiss();
                }
            }
        })
                .setUseCache(true)
                .setSkipCache(true))
                .send();
        return this;
    }

    public AnimeStoryDialog setAge(String age){
        // An empty string is treated like null, so the footer keeps its layout visibility when no
        // rating is known.
        if(age!=null && !age.isEmpty()){
            ageView.setText(age);
            footerLayout.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public AnimeStoryDialog setGenres(String[] genres)
    {
        if(genres!=null){
            // Arrays.asList is backed by the array, so the sort below reorders the caller's array
            // as well.
            List<String> list = Arrays.asList(genres);

            // Collections.sort is stable: Action, Drama, Sci-Fi becomes Drama, Action, Sci-Fi, and
            // the two six-letter names keep their input order.
            Collections.sort(list, AnimeStoryDialog::compareByLength);
            // Old chips are removed first, so a second call replaces the genres instead of
            // appending to them.
            genresLayout.removeAllViews();
            for(String genre : list){
                genresLayout.addView(this.createGenreView(genre));
            }
        }
        return this;
    }

    public AnimeStoryDialog setStory(String story){
        // Only null is skipped; an empty story still reveals the card.
        if(story!=null){
            storyView.setText(story);
            storyCard.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public AnimeStoryDialog setStudios(String[] studios){

       if(studios!=null){
           StringBuilder joined = new StringBuilder();

           // Joins the trimmed names with a bare comma, so {" Foo ", "Bar"} becomes Foo,Bar.
           for(int idx =0; idx<studios.length; idx++){
               joined.append(studios[idx].trim());
               if(idx+1!=studios.length){
                   joined.append(",");
               }
           }

           // An empty array leaves the old studio text in place, yet the footer below is still
           // made visible.
           if(!joined.toString().isEmpty()){
               studiosView.setText(joined.toString());
           }
           footerLayout.setVisibility(View.VISIBLE);
       }
        return this;
    }

    public AnimeStoryDialog setTitleText(String title){
        if(title!=null){
            titleView.setText(title);
        }
        return this;
    }


}
