/*
 * Lets the user send an anime page address from a listing site for the server to add.
 * onSubmitClicked checks that the input is an address on the expected host and not the bare site
 * root, shows the progress spinner and posts the address as mal_url. The spinner's visibility also
 * serves as the in-flight flag that blocks repeat submits until the response or error handler
 * hides it.
 */
package app.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.github.ybq.android.spinkit.SpinKitView;
import com.dorteza.animex.android.R;

import java.net.MalformedURLException;
import java.net.URL;

import app.network.JsonRequest;
import app.res.ApiConfig;
import app.theme.ThemeManager;
import app.theme.ToastHelper;

import org.json.JSONObject;

import stream.custombutton.CustomButton;

public class OrderAnimeFragment extends Fragment {
    private AutoCompleteTextView urlInput;
    private SpinKitView progressBar;


    /**
     * Success depends on the response's success flag, which defaults to false; the input is
     * cleared only on success, and the server's message is shown either way.
     */
    private void submitOrder(String url) {
        JsonRequest.createWithMethod(getActivity(), Request.Method.POST, ApiConfig.baseUrl + "/v4/order-anime", new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                String message = result.optString("message");
                if (getActivity() != null) {
                    if (result.optBoolean("success", false)) {
                        ToastHelper.success(getActivity(), message).show();
                        //reset url
                        urlInput.setText("");
                    } else {
                        ToastHelper.error(getActivity(), message).show();
                    }
                    // Hiding the spinner is what allows the next submit.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onErrorMessage(String message) {
                if (getActivity() != null) {
                    ToastHelper.error(getActivity(), message).show();
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        }).addBodyParam("mal_url", url).send();
    }

    private void onSubmitClicked(View v) {
        // A visible spinner means a request is still pending, so the click is ignored.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (TextUtils.isEmpty(urlInput.getText())) {
            urlInput.setError(getString(R.string.fill_in_the_field));
            return;
        }
        String url = urlInput.getText().toString().trim();
        try {
            URL parsedUrl = new URL(url);
            // Only the exact expected host passes; any other host, including one with a www
            // prefix, sets the same error.
            if (!parsedUrl.getHost().equals("myanimelist.net")) {
                urlInput.setError("يرجى إدخال رابط صحيح!");
                return;
            }
            // Rejects the bare site root, which names no anime page.
            if (url.equals("https://myanimelist.net")) {
                urlInput.setError("يرجى إدخال رابط صحيح!");
                return;
            }
        } catch (MalformedURLException e) {
            //wrong url.
            urlInput.setError("يرجى إدخال رابط صحيح!");
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        submitOrder(url);
    }

    /**
     * Opens the site's home page in a browser; if startActivity throws, for example because no app
     * handles the view intent, an error toast is shown instead.
     */
    private void onOpenMyAnimeListClicked(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myanimelist.net"));
            startActivity(intent);
        } catch (Exception e) {
            //no browser!
            ToastHelper.error(getActivity(), getString(R.string.it_is_look_like_you_dont_have_browser_to_open_this)).show();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ThemeManager.getTheme(getActivity());
        View view = inflater.inflate(R.layout.activity_order_anime, container, false);
        getActivity().setTitle(getString(R.string.order_anime));
        urlInput = view.findViewById(R.id.activity_order_anime_animeUrl);
        CustomButton insertButton = view.findViewById(R.id.activity_order_anime_btn_insert);
        progressBar = view.findViewById(R.id.activity_order_anime_progressBar);
        TextView openMalButton = view.findViewById(R.id.activity_order_anime_openMyanimelist);
        // Method references bind the two click handlers defined above.
        insertButton.setOnClickListener(this::onSubmitClicked);
        openMalButton.setOnClickListener(this::onOpenMyAnimeListClicked);
        return view;
    }

}
