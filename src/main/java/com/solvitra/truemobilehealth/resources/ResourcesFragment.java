/*
 * Shows the tenant's resources page in an embedded WebView with back, forward, home and
 * open-in-browser buttons. The page address is built from the saved base_url and auth token. A
 * custom WebViewClient intercepts every navigation, sends documents, audio, phone and mail links
 * to outside apps, and loads everything else itself. History is saved into a static bundle on stop
 * and restored when the view is next created, so returning keeps the previous page. Arrow tints
 * and the progress bar follow page start and finish events.
 */
package com.solvitra.truemobilehealth.resources;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitra.truemobilehealth.R;

import java.util.Objects;

public class ResourcesFragment extends Fragment {
    private WebView mWebView;
    private ProgressBar mProgress;

    private ImageButton mBack;
    private ImageButton mForward;
    private ImageButton mHome;
    private ImageButton mBrowser;

    /**
     * Static, so it outlives any one fragment instance; it stays null until the first onStop, and
     * that is what makes onCreateView load the home URL only the first time.
     */
    private static Bundle webViewBundle;

    private WebViewClient mWebClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The method always returns true, so the WebView never navigates on its own; ordinary
            // pages go through the explicit loadUrl in the last branch.
            try {
                Uri resourceUri = Uri.parse(url);

                // Checked first and only for hierarchical URIs, because getQueryParameter throws
                // on opaque ones such as mailto: links; a URL carrying response-content-type is
                // opened with that value as its MIME type.
                if (resourceUri.isHierarchical() && resourceUri.getQueryParameter("response-content-type") != null) {
                    String queryParameter = resourceUri.getQueryParameter("response-content-type");
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(Uri.parse(url), queryParameter);
                    startActivity(viewIntent);
                } else if (url.contains(".doc") || url.contains(".docx") || url.contains(".xls") || url.contains(".xlsx")) {
                    // Word or Excel document
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    // contains matches anywhere in the URL, so ".doc" also covers ".docx" and
                    // ".xls" covers ".xlsx"; for example "…/sheet.xlsx" contains ".xls" and gets
                    // the Excel type, while "…/notes.docx" gets the Word type.
                    viewIntent.setDataAndType(Uri.parse(url), url.contains(".xls") ? "application/vnd.ms-excel" : "application/msword");
                    startActivity(viewIntent);
                } else if (url.contains(".pdf")) {
                    // PDF file
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(Uri.parse(url), "application/pdf");
                    startActivity(viewIntent);
                } else if (url.contains(".mp3") || url.contains(".m4a")) {
                    // Audio file
                    Intent viewIntent =
                            new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(Uri.parse(url), "audio/*");
                    startActivity(viewIntent);
                } else if (url.startsWith("tel:")) {
                    // Dial a phone number
                    Intent viewIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // ACTION_DIAL opens the dialer with the number filled in, without placing the
                    // call.
                    startActivity(viewIntent);
                } else if (url.startsWith("mailto:")) {
                    // Send an email
                    Intent viewIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    // ACTION_SENDTO with a mailto: URI is answered by apps that handle that
                    // scheme.
                    startActivity(viewIntent);
                } else {
                    mWebView.loadUrl(url);
                }
            } catch (ActivityNotFoundException e) {
                // Thrown by startActivity when no installed app handles the intent; any other
                // error is only printed, and the link is then dropped.
                Toast.makeText(getActivity(), R.string.no_application_message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            updateBrowserArrows();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the spinner shown by loading(); onPageStarted does not show it, so it appears
            // only after button presses.
            mProgress.setVisibility(View.GONE);
            updateBrowserArrows();
        }
    };

    @Override
    public void onStop() {
        //Save the back stack
        super.onStop();
        // A new bundle is made on each stop, so only the latest history is kept.
        webViewBundle = new Bundle();
        mWebView.saveState(webViewBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        SharedPreferences sp = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        sp.edit();

        // The title shows the app name when it equals that one value, ignoring case, and otherwise
        // shows the saved tenant_name, which is empty if unset; the action bar must have a custom
        // view containing title_text.
        if(getResources().getString(R.string.app_name).equalsIgnoreCase("The Addictions Coach")){
            ((TextView)Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).getCustomView().findViewById(R.id.title_text)).setText(getResources().getString(R.string.app_name));
        }else{
            ((TextView)Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).getCustomView().findViewById(R.id.title_text)).setText(sp.getString("tenant_name", ""));
        }


        View v = inflater.inflate(R.layout.fragment_resources, container, false);

        mWebView = (WebView) v.findViewById(R.id.webview);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);

        mBack = (ImageButton) v.findViewById(R.id.back);
        mForward = (ImageButton) v.findViewById(R.id.forward);
        mHome = (ImageButton) v.findViewById(R.id.home);
        mBrowser = (ImageButton) v.findViewById(R.id.browser);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    // Shows the progress bar before navigating; onPageFinished hides it again.
                    loading();
                    mWebView.goBack(); // If it has History
                }
            }
        });

        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) {
                    loading();
                    mWebView.goForward();
                }
            }
        });

        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading();
                openResourceUrl();
                // Re-tints the forward arrow based on whether forward history exists at this point.
                buildVisibility(mForward);
            }
        });

        mBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no page has loaded yet, getUrl returns null and there is nothing to open.
                if (mWebView.getUrl() == null) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));

                startActivity(intent);
            }
        });

        WebSettings settings = mWebView.getSettings();
        // JavaScript is enabled for the loaded pages, and media may start playing without a tap.
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        mWebView.setWebViewClient(mWebClient);

        // The first creation loads the home URL; later creations restore the saved history and
        // current page instead.
        if (webViewBundle == null)
            setupWebView();
        else {
            mWebView.restoreState(webViewBundle);
        }
        return v;
    }

    private void setupWebView() {
        openResourceUrl();
    }

    /**
     * Each arrow is tinted from its own history: back from canGoBack, forward from canGoForward.
     * Multiply with white keeps the original color, while grey dims it.
     */
    private Boolean buildVisibility(ImageButton arrow) {
        // This is a reference comparison, so any button other than mForward, including mBack, is
        // judged by canGoBack.
        boolean enabled = arrow == mForward ? mWebView.canGoForward() : mWebView.canGoBack();

        int color = enabled ?
                getResources().getColor(R.color.white) :
                getResources().getColor(R.color.app_light_grey);

        arrow.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        return enabled;
    }

    private void updateBrowserArrows() {
        buildVisibility(mBack);
        buildVisibility(mForward);
    }

    private void loading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    private void openResourceUrl() {
        try {
            SharedPreferences sp = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String token = sp.getString("auth_token", "");
            String host = sp.getString("base_url", "").split("//")[1];
            Uri resourcesUri = new Uri.Builder()
                    .scheme("https")
                    .encodedAuthority(host)
                    .appendPath("resources")
                    .appendQueryParameter("Token", token)
                    .build();

            String resourceUrl = resourcesUri.toString();

            mWebView.loadUrl(resourceUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
