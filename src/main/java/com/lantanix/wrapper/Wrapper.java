/*
 * Shows a full-screen popup over the host activity with a WebView and a play button, then
 * downloads a zip into the app cache, unpacks it and loads its wrapper.htm page. The constructor
 * posts all view setup to the decor view, and that posted code ends by starting the download. The
 * download callbacks set the shared loaded flag before loading content, and the page-finished
 * handler reads it to decide whether to hide the progress bar.
 */
package com.lantanix.wrapper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.lantanix.md2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class Wrapper {
    final String TAG = "WRAP";
    private Activity game;
    WebView wv;
    /**
     * Stays false until a download callback loads content, so pages that finish earlier, such as
     * the blank error page, leave the progress bar visible.
     */
    boolean loaded = false;

    public Wrapper(final Activity activity, final View parent) {
        game = activity;
        // Posting defers the work until the view hierarchy is attached, so the popup can be shown
        // against the parent view.
        activity.getWindow().getDecorView().getRootView().post(new Runnable() {
            @Override
            public void run() {
                ViewGroup layout = (ViewGroup) game.getLayoutInflater().inflate(R.layout.wrapper, game.findViewById(R.id.layout_root));

                final PopupWindow popup = new PopupWindow(layout, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                popup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);

                wv = layout.findViewById(R.id.iwebview);
                wv.setVerticalScrollBarEnabled(false);
                wv.setScrollbarFadingEnabled(true);
                wv.setBackgroundColor(Color.BLACK);
                // Lets the page read the unpacked files through the file base URL set in
                // downloadWrapper.
                wv.getSettings().setAllowFileAccess(true);

                wv.setWebViewClient(new WebViewClient() {

                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                        Log.e(TAG, description + ":" + errorCode);
                        // Show a blank page on error
                        wv.loadUrl("about:blank");
                    }

                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        View progressBar = layout.findViewById(R.id.progressBar);
                        if(loaded)
                            progressBar.setVisibility(View.GONE);

                        // Converts the view height from pixels to dp and rounds it, e.g. 1920 px
                        // at density 3.0 gives 640.
                        double height = wv.getHeight() / game.getResources().getDisplayMetrics().density;
                        double scale = (int) (height + 0.5);

                        // The script sets the body zoom to 90% of that height over the container's
                        // height, e.g. 576 / 1152 gives a zoom of 0.5, so the container fits the
                        // view.
                        Log.e(TAG, "FINISHED WEB");
                        // Zooming out to full content
                        view.loadUrl(
                                "javascript:var element=document.getElementById('container');" +
                                        "var tableheight = element.offsetHeight;" +
                                        "var scale = " + (scale*0.9) + " / tableheight; " +
                                        "document.body.style.zoom = scale;");
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // Only market links go to the system as a VIEW intent, and returning true
                        // stops the WebView loading them. Other schemes, or a missing handler,
                        // return false, so the WebView loads the URL itself.
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        if (scheme.equals("market")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                Activity host = (Activity) view.getContext();
                                host.startActivity(intent);
                                return true;
                            } catch (ActivityNotFoundException anfe) {
                                return false;
                            }
                        }

                        return false;
                    }
                });

                // Needed for the zoom script injected in onPageFinished.
                wv.getSettings().setJavaScriptEnabled(true);

                View play = layout.findViewById(R.id.iplay);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                    }
                });

                downloadWrapper();
            }
        });
    }

    /**
     * Joins the lines with a newline after each. A missing file returns the literal "null". A read
     * error is logged and returns what was read so far.
     */
    public String readFromFile(String fileName) {

        String ret = "";
        try {
            File file = new File(fileName);
            if (!file.exists())
                return "null";

            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;

            while ((receiveString = bufferedReader.readLine()) != null) {
                ret = ret + receiveString + "\n";
            }

            bufferedReader.close();
            return ret;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error", e);
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
        return ret;
    }

    /**
     * The source address comes from the wrapper.url system property, or the built-in address.
     * After unzipping, wrapper.htm is loaded with its folder as base URL so relative links resolve
     * to the unpacked files.
     */
    private void downloadWrapper() {
        final String cacheDir = game.getCacheDir().getAbsolutePath() + "/";
        new DownloadFileAsync(cacheDir + "wrapper.zip", game, new DownloadFileAsync.PostDownload() {
            @Override
            public void downloadFail() {
                Log.i(TAG, "file download failed");
                // Set so the empty fallback page also hides the progress bar.
                loaded = true;
                wv.loadData("<html></html>", "text/html", "UTF-8");

            }
            @Override
            public void downloadDone(File f) {
                Log.i(TAG, "file download completed");
                new Decompress(game, f, cacheDir, new Decompress.PostDecompress() {
                    @Override
                    public void decompressDone() {
                        String base = readFromFile(cacheDir + "wrapper/wrapper.htm");
                        if(base != "null") {
                            loaded = true;
                            wv.loadDataWithBaseURL("file:///"+cacheDir+"wrapper/", base, "text/html", "UTF-8", null);
                        }
                    }
                }).unzip();
            }
        }).execute(System.getProperty("wrapper.url", "https://www.dropbox.com/s/aydl7bn0aegjwj8/wrapper.zip?dl=1"));
    }
}
