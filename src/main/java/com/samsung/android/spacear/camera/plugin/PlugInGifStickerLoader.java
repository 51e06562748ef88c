/*
 * Fetches sticker lists from the Giphy and Tenor web APIs in parallel, merges them into the shared
 * sticker store, and downloads single GIFs to local files. loadGifStickers resets the per-load
 * lists and id counter, then enqueues one OkHttp request per service. Each callback parses its
 * JSON into packages with ids from nextGifId and then calls the synchronized onGifServersResponse.
 * Once both services have answered, the merged list is shuffled, handed to PlugInGifStickerStorage
 * and announced by a local broadcast, or a failure broadcast is sent when neither call succeeded.
 * Giphy's response_id and the event type are kept for later analytics pings, and every request URL
 * passes through server so a system property can redirect the host.
 */
package com.samsung.android.spacear.camera.plugin;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.GifEventListener;
import com.samsung.android.spacear.common.Constants;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlugInGifStickerLoader {
    private static final String TAG = "ArPlugInGifStickerLoader";
    private static final String GIPHY_API_KEY = "YOUR_GIPHY_API_KEY";
    private static final String TENOR_API_KEY = "YOUR_TENOR_API_KEY";
    /** The GIF servers; the setting spacear.gif.server points them elsewhere (tests: a stand-in on this machine). */
    private static final String GIF_SERVER_SETTING = "spacear.gif.server";
    private ArrayList<PlugInGifStickerStorage.GifStickerPackage> mGiphyPackageList;
    private ArrayList<PlugInGifStickerStorage.GifStickerPackage> mTenorPackageList;
    private boolean mIsGiphySuccess, mIsTenorSuccess;
    /**
     * Static, so the loaded state is shared across loader instances; each load start clears it and
     * refreshStickers sets it only after the store has been replaced.
     */
    private static boolean mIsGifStickersLoaded = false;
    private CameraContext mCameraContext;
    private ArrayList<PlugInGifStickerStorage.GifStickerPackage> mGifPackageList;
    /**
     * Zeroed at the start of each load and advanced only in nextGifId, so ids within one load are
     * distinct across both services.
     */
    private volatile int mGifCount; // Giphy + Tenor gif count
    /**
     * Set true on every callback path, success or failure; onGifServersResponse publishes only
     * once both are true.
     */
    private volatile boolean mIsGiphyResponded, mIsTenorResponded;
    /**
     * Cleared on every callback path as well; isCallOngoing reads them to tell whether either
     * request is still in flight.
     */
    private boolean mIsGiphyCallOngoing, mIsTenorCallOngoing;
    private OkHttpClient mClient;
    /**
     * Taken from Giphy's meta.response_id and sent back in analytics pings; null until a Giphy
     * response has been parsed.
     */
    private String mResponseId;
    /**
     * Both load methods set the same value for a given query: GIF_SEARCH for a non-empty query,
     * GIF_TRENDING for the empty one.
     */
    private String mEventType;


    public interface GifDownloadCallback {
        void onGifStickersDownloaded(String gifPath);
    }

    public static boolean isGifStickersLoaded() {
        return mIsGifStickersLoaded;
    }

    public PlugInGifStickerLoader(CameraContext cameraContext) {
        this.mCameraContext = cameraContext;
        // One client carries every request, so cancelAllRequests can reach them all through its
        // dispatcher; connect timeout 8 s, read timeout 9 s.
        this.mClient = new OkHttpClient.Builder().connectTimeout(8000, TimeUnit.MILLISECONDS).readTimeout(9000, TimeUnit.MILLISECONDS).build();
        this.mIsGiphyCallOngoing = false;
        this.mIsTenorCallOngoing = false;
    }

    /**
     * Cancels queued calls as well as running ones; OkHttp reports a cancelled enqueued call
     * through onFailure, which still marks that service as responded.
     */
    public void cancelAllRequests() {
        for (Call call : this.mClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
        for (Call call : this.mClient.dispatcher().runningCalls()) {
            call.cancel();
        }
    }

    public void clearOldGifData() {
        deleteGifStickerDirectory();
    }

    /**
     * Glide downloads gifUrl into its own cache file; on success the listener copies those bytes
     * to gifPath and reports gifPath to the callback. On failure nothing is written and the
     * callback is not called.
     */
    public void downloadGifSticker(String gifUrl, String gifPath, final GifEventListener.GifDownloadCallback callback) {
        Log.v(TAG, "downloadGifSticker - gifUrl : " + gifUrl + ",gifPath : " + gifPath);

        RequestListener<File> requestListener = new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                Log.d(TAG, "download Gif successful response");

                // -1 marks a failed read; the output stream below still opens, and so truncates,
                // gifPath, but nothing is written to it.
                int file_length = -1;
                byte[] gifBytes = null;
                try (FileInputStream fis = new FileInputStream(resource)) {
                    // The buffer is sized to the whole cache file and filled by one read; the int
                    // cast limits this to files under 2 GB.
                    gifBytes = new byte[(int) resource.length()];
                    file_length = fis.read(gifBytes);
                } catch (IOException e) {
                    Log.e(TAG, "error while reading gif file : " + e.getMessage());
                }

                File gifFile = new File(gifPath);
                if (!gifFile.exists()) {
                    try {
                        // create new gif file
                        gifFile.createNewFile();
                    } catch (IOException e) {
                        Log.e(TAG, "error while creating gif file");
                    }
                }

                try (FileOutputStream fos = new FileOutputStream(gifFile)) {
                    if (file_length != -1 && gifBytes != null) {
                        // write gif bytes in the blank file
                        fos.write(gifBytes);
                        fos.flush();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "error while writing gif file : " + e.getMessage());
                }

                // Called even when reading or writing failed, so the file at gifPath can be empty.
                if (callback != null) {
                    callback.onGifStickersDownloaded(gifPath);
                }
                // Returning false lets Glide go on delivering the result to its target as usual.
                return false;
            }
        };

        // submit() starts the download without a view to load into; the listener runs when it
        // completes.
        Glide.with(mCameraContext.getContext()).download(gifUrl).listener(requestListener).submit();

    }


    public boolean isCallOngoing() {
        return (this.mIsGiphyCallOngoing || this.mIsTenorCallOngoing);
    }


    /**
     * Replaces all three lists and zeroes the counter, so ids restart at STICKER_ID_GIF on every
     * load. Tenor is enqueued before Giphy, but the two callbacks can finish in either order. The
     * empty string selects the trending endpoints.
     */
    public void loadGifStickers(String query) {

        this.mGifCount = 0;
        this.mGifPackageList = new ArrayList<>();
        this.mGiphyPackageList = new ArrayList<>();
        this.mTenorPackageList = new ArrayList<>();

        loadTenorGifStickers(query);
        loadGiphyGifStickers(query);
    }


    /**
     * Builds a Giphy pingback URL from the response_id and event type saved by the last load, plus
     * the given gif id, action, user and the current time in milliseconds, then sends it
     * asynchronously; the outcome is only logged.
     */
    public void sendGiphyAnalyticsLog(int gifId, String userId, String gifAction) {

        String timestamp = Long.toString(System.currentTimeMillis());

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http").authority("pingback.giphy.com").appendPath("pingback_simple").appendQueryParameter("api_key", GIPHY_API_KEY).appendQueryParameter("response_id", this.mResponseId).appendQueryParameter("event_type", this.mEventType).appendQueryParameter("gif_id", Integer.toString(gifId))
                .appendQueryParameter("action_type", gifAction)
                .appendQueryParameter("ts", timestamp)
                .appendQueryParameter("user_id", userId);
        String url = builder.build().toString();

        // The key is masked before the URL is logged.
        Log.d(TAG, "Analytics URL : " + url.replace(GIPHY_API_KEY, "***"));

        Request pingRequest = new Request.Builder().url(server(url)).build();

        this.mClient.newCall(pingRequest).enqueue(new Callback() {
            @Override // okhttp3.Callback
            public void onFailure(Call call, IOException e) {
                Log.w(PlugInGifStickerLoader.TAG, e.getMessage());
            }

            @Override // okhttp3.Callback
            public void onResponse(Call call, Response response) {
                Log.d(PlugInGifStickerLoader.TAG, "Giphy Analytics response code : " + response.code());
                // Closing the response releases the connection even though the body is never read.
                response.close();
            }

        });
    }

    /**
     * Synchronized because the Giphy and Tenor callbacks run on different OkHttp threads. Example:
     * with 3 ids already handed out, this returns STICKER_ID_GIF + 3 and leaves the counter at 4.
     */
    private synchronized int nextGifId() {
        return mGifCount++ + PlugInStickerStorage.STICKER_ID_GIF;
    }

    /**
     * When the system property is set, only the leading scheme and host of url are replaced by its
     * value; the path, such as /v1/stickers/trending, and the query string are kept. Unset, url is
     * returned unchanged.
     */
    private static String server(String url) {
        String server = System.getProperty(GIF_SERVER_SETTING);
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Deletes the files directly inside filesDir/gifs but keeps the directory itself; listFiles
     * returns null when the directory is missing, and that case is skipped. Each failed delete is
     * only logged.
     */
    private void deleteGifStickerDirectory() {
        String gifPath = this.mCameraContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "gifs";
        File gifDir = new File(gifPath);
        boolean deleteResult = true;

        File[] files = gifDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.exists()) {
                    deleteResult = file.delete();
                    if (!deleteResult) {
                        Log.e(TAG, "Deleting gif causes error");
                    }
                }
            }
        }
    }

    /**
     * Requests up to 150 Giphy stickers, from search for a non-empty query and from trending
     * otherwise; the callback fills mGiphyPackageList.
     */
    private void loadGiphyGifStickers(final String query) {
        Log.v(TAG, " loadGiphyGifStickers : " + query);
        mIsGifStickersLoaded = false;

        String url;
        if (!"".equals(query)) {
            // search endpoint
            url = "https://api.giphy.com/v1/stickers/search?q=" + Uri.encode(query) + "&limit=" + String.valueOf(150) + "&api_key=" + GIPHY_API_KEY;
            this.mEventType = "GIF_SEARCH";
        } else {
            // trending endpoint
            url = "https://api.giphy.com/v1/stickers/trending?api_key=" + GIPHY_API_KEY + "&limit=" + String.valueOf(150);
            this.mEventType = "GIF_TRENDING";
        }

        Log.d(TAG, "Giphy url: " + url.replace(GIPHY_API_KEY, "***"));

        Request request = new Request.Builder().url(server(url)).build();

        // The flags are set before enqueue so that they can't overwrite the values written by a
        // callback that finishes quickly.
        this.mIsGiphyResponded = false;
        this.mIsGiphyCallOngoing = true;
        this.mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "connection failure : " + e.getMessage());
                mIsGiphyResponded = true;
                mIsGiphySuccess = false;
                mIsGiphyCallOngoing = false;
                onGifServersResponse();
            }

            @Override
            public void onResponse(Call call, Response giphyResponse) {
                boolean success = false;
                try {
                    if (giphyResponse.isSuccessful()) {
                        // The body is read fully as a string; a read error, a missing data or meta
                        // key, or a malformed item throws and leaves success false. Packages added
                        // before such an error stay in the list and are still merged.
                        String json = giphyResponse.body().string();
                        JSONObject giphyResult = new JSONObject(json);
                        JSONArray gifs = giphyResult.getJSONArray("data");

                        JSONObject meta = giphyResult.getJSONObject("meta");
                        // Overwrites the response id that sendGiphyAnalyticsLog sends.
                        mResponseId = meta.getString("response_id");

                        String gifPath = mCameraContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "gifs";

                        // create directory if not exist
                        File gifDir = new File(gifPath);
                        boolean mkdirsResult = true;
                        if (!gifDir.exists()) {
                            mkdirsResult = gifDir.mkdirs();
                        }
                        // A failure to create the directory is only logged; the packages still
                        // point their paths into it.
                        if (!mkdirsResult) {
                            Log.e(TAG, "Not able to create gif directory in giphy");
                        }

                        int giphyGifCount = gifs.length();
                        Log.d(TAG, "Total giphy gif count: " + giphyGifCount);
                        for (int i = 0; i < giphyGifCount; i++) {
                            JSONObject gif = gifs.getJSONObject(i);
                            JSONObject gifImage = gif.getJSONObject("images");
                            // The fixed_height rendition supplies the download URL.
                            JSONObject gifKey = gifImage.getJSONObject("fixed_height");
                            String gifId = gif.getString("id");
                            String gifTitle = gif.getString("title");
                            String gifUrl = gifKey.getString("url");
                            String gifName = gifId.concat(".gif");

                            String gifFileName = gifId + ".gif";
                            // The file is named after the id, so an id that appears twice maps to
                            // the same local path.
                            String gifFilePath = gifPath + File.separator + gifFileName;

                            // add only when url is valid
                            if (gifUrl != null && !gifUrl.equals("")) {
                                mGiphyPackageList.add(new PlugInGifStickerStorage.GifStickerPackage(nextGifId(), gifName, gifTitle, gifUrl, gifFilePath, gifPath, Constants.GifType.GIPHY));
                            }
                        }
                        success = true;
                    } else {
                        Log.e(TAG, "Response Unsuccessful");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception Caught: ", e);
                } catch (JSONException je) {
                    Log.e(TAG, "json exception: " + je.getMessage());
                    je.printStackTrace();
                } finally {
                    giphyResponse.close();
                }
                // Reached after success or after any caught error; the finally block has already
                // closed the response.
                mIsGiphyResponded = true;
                mIsGiphySuccess = success;
                mIsGiphyCallOngoing = false;
                onGifServersResponse();
            }
        });
    }

    /**
     * Same flow as the Giphy load, for up to 50 Tenor results filtered to stickers, taking the URL
     * from the gif_transparent rendition.
     */
    private void loadTenorGifStickers(final String query) {
        Log.d(TAG, " loadTenorGifStickers : " + query);
        mIsGifStickersLoaded = false;

        String url;
        if (!"".equals(query)) {
            // search query input
            url = "https://api.tenor.com/v1/search?searchfilter=sticker&key=" + TENOR_API_KEY + "&q=" + Uri.encode(query) + "&limit=" + String.valueOf(50);
            this.mEventType = "GIF_SEARCH";
        } else {
            // trending stickers
            url = "https://api.tenor.com/v1/trending?searchfilter=sticker&key=" + TENOR_API_KEY + "&limit=" + String.valueOf(50);
            this.mEventType = "GIF_TRENDING";
        }

        Log.d(TAG, "Tenor url: " + url.replace(TENOR_API_KEY, "***"));

        Request request = new Request.Builder()
                .url(server(url))
                .build();

        this.mIsTenorResponded = false;
        this.mIsTenorCallOngoing = true;
        this.mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "connection failure : " + e.getMessage());
                mIsTenorResponded = true;
                mIsTenorSuccess = false;
                mIsTenorCallOngoing = false;
                onGifServersResponse();
            }

            @Override
            public void onResponse(Call call, Response tenorResponse) {
                boolean success = false;
                try {
                    if (tenorResponse.isSuccessful()) {
                        String gifPath = mCameraContext.getContext().getFilesDir().getAbsolutePath() + File.separator + "gifs";
                        // create directory if not exist
                        File gifDir = new File(gifPath);
                        boolean mkdirsResult = true;
                        if (!gifDir.exists()) {
                            mkdirsResult = gifDir.mkdirs();
                        }
                        if (!mkdirsResult) {
                            Log.e(TAG, "Not able to create gif directory in tenor");
                        }

                        Log.d(TAG, "Received tenor response");
                        String json = tenorResponse.body().string();
                        JSONObject tenorResult = new JSONObject(json);
                        JSONArray gifs = tenorResult.getJSONArray("results");

                        int tenorCount = gifs.length();
                        Log.d(TAG, "Total tenor gif count: " + tenorCount);
                        for (int i = 0; i < tenorCount; i++) {
                            JSONObject gif = gifs.getJSONObject(i);
                            // Only the first media entry of each result is used; an empty media
                            // array throws JSONException, which ends parsing for this response.
                            JSONObject gifMedia = gif.getJSONArray("media").getJSONObject(0);

                            JSONObject gifTransparent = gifMedia.getJSONObject("gif_transparent");
                            String gifId = gif.getString("id");
                            String gifTitle = gif.getString("title");

                            String gifName = gifId.concat(".gif");

                            String gifFileName = gifId + ".gif";
                            String gifFilePath = gifPath + File.separator + gifFileName;

                            String gifUrl = gifTransparent.getString("url");
                            // add only when url is valid
                            if (gifUrl != null && !gifUrl.equals("")) {
                                mTenorPackageList.add(new PlugInGifStickerStorage.GifStickerPackage(nextGifId(), gifName, gifTitle, gifUrl, gifFilePath, gifPath, Constants.GifType.TENOR));
                            }
                        }
                        success = true;
                    } else {
                        Log.e(TAG, "Response Unsuccessful");
                    }
                } catch (IOException e2) {
                    Log.e(TAG, "Exception Caught: ", e2);
                } catch (JSONException je) {
                    Log.e(TAG, "json exception: " + je.getMessage());
                    je.printStackTrace();
                } finally {
                    tenorResponse.close();
                }
                mIsTenorResponded = true;
                mIsTenorSuccess = success;
                mIsTenorCallOngoing = false;
                onGifServersResponse();
            }
        });
    }

    /**
     * Moves whatever the answered services have collected into mGifPackageList and clears the
     * source, so a second call can't add them twice. Synchronized so the two callbacks never merge
     * at once. Example: Giphy answers first with 3 packages, and the list holds 3; Tenor then
     * answers with 2, the list holds 5 and is published.
     */
    private synchronized void onGifServersResponse() {
        // called after each server has responded; success / failure (the two answers come on two threads)
        Log.d(TAG, "onGifServersResponse: isGiphyResponded: " + mIsGiphyResponded + ",  isTenorResponded: " + mIsTenorResponded);

        // add to global gif packages
        if (mIsGiphyResponded) {
            mGifPackageList.addAll(mGiphyPackageList);
            mGiphyPackageList.clear();
        }

        if (mIsTenorResponded) {
            mGifPackageList.addAll(mTenorPackageList);
            mTenorPackageList.clear();
        }

        // When just one service failed, the other's packages are still published; when both
        // failed, only the failure broadcast goes out and the store keeps its previous stickers.
        if (mIsGiphyResponded && mIsTenorResponded) {
            if (!mIsGiphySuccess && !mIsTenorSuccess) { // when both requests fail
                sendGifNetworkErrorBroadcast();
                return;
            }

            // mixes two packages randomly
            Collections.shuffle(mGifPackageList);

            // The same list object is passed on; the store copies its elements into its own list.
            refreshStickers(mGifPackageList);
        }
    }

    /**
     * The store is replaced and the loaded flag is set before the broadcast, so receivers that
     * read the store see the new stickers.
     */
    private void refreshStickers(ArrayList<PlugInGifStickerStorage.GifStickerPackage> newGifItems) {
        // replace old gif sticker items with the new ones
        PlugInGifStickerStorage.refreshAllStickers(newGifItems);

        mIsGifStickersLoaded = true;

        // send broadcast intent
        Intent broadcastIntent = new Intent("camera.action.ACTION_REFRESH_GIF_STICKERS");
        ArLocalBroadcastManager.send(mCameraContext.getContext(), broadcastIntent);
    }

    private void sendGifNetworkErrorBroadcast() {
        Intent broadcastIntent = new Intent("camera.action.ACTION_REFRESH_GIF_STICKERS_FAILURE");
        ArLocalBroadcastManager.send(mCameraContext.getContext(), broadcastIntent);
    }

}
