/*
 * Runs a one-shot picking flow. onCreate reads the request extras and either returns the given
 * photo path at once (actionType 3) or opens the system content picker for images, limited to the
 * computed max. onActivityResult collects the returned URIs from ClipData or the single data URI
 * and copies each into a file through copy, stopping once max paths are gathered. finishWith packs
 * the paths with one 0 orientation per path and finishes, reporting cancel when no path came
 * through.
 */
package cn.ralvitor.ecalendar.tools.notebook.imagelvjing;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import cn.ralvitor.ecalendar.common.AppConfig;

/**
 * Picks pictures from the phone's gallery and copies them into the app's image folder.
 * actionType 2 = pick (canselectPicNums at most, minus imagesNum already attached; "only" = one),
 * actionType 3 = take the picture at "photoUrl" as it is. Result: "pictures" (paths),
 * "orientation" (degrees, 0), "actionType".
 */
public class DealImageActivity extends Activity {
    /**
     * Request code matched in onActivityResult, so a result for any other request is reported as
     * cancelled.
     */
    private static final int REQUEST_PICK = 1;
    private int actionType;
    /**
     * How many pictures may still be chosen. It is fixed in onCreate and used both to allow
     * multiple selection and to cap the copied results.
     */
    private int max;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        actionType = intent.getIntExtra("actionType", 2);
        boolean only = intent.getBooleanExtra("only", false);
        int canSelect = intent.getIntExtra("canselectPicNums", 9);
        // A negative canselectPicNums means no limit. Example: canselectPicNums 9 with imagesNum 7
        // gives max 2, while imagesNum 9 or more gives 0 or less, and the picker is never opened.
        max = only ? 1 : (canSelect < 0 ? Integer.MAX_VALUE : canSelect - intent.getIntExtra("imagesNum", 0));
        // Action 3 skips both the picker and the max check. An empty or missing photoUrl yields an
        // empty list, which finishWith reports as RESULT_CANCELED.
        if (actionType == 3) {
            ArrayList<String> list = new ArrayList<>();
            String photo = intent.getStringExtra("photoUrl");
            if (!TextUtils.isEmpty(photo)) {
                list.add(photo);
            }
            finishWith(list);
            return;
        }
        if (max <= 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        // Multi-select is requested only when more than one picture fits. The loop in
        // onActivityResult still caps the count at max, whatever the picker returns.
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1);
        try {
            startActivityForResult(pick, REQUEST_PICK);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // Multiple selections arrive in ClipData, while a single pick may only set getData, so
        // both are checked with ClipData first.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            // The cap is checked before copying, so no file is written beyond max. Failed copies
            // do not count, so a later URI can take their place.
            if (paths.size() >= max) {
                break;
            }
            String path = copy(uri);
            if (path != null) {
                paths.add(path);
            }
        }
        finishWith(paths);
    }

    private String copy(Uri uri) {
        // Falls back to the app cache directory when no image directory is configured.
        File dir = new File(TextUtils.isEmpty(AppConfig.imageDir) ? getCacheDir().getPath() : AppConfig.imageDir);
        dir.mkdirs();
        // The name joins the current millisecond time and the URI's absolute hash, as
        // <millis>_<hash>.jpg. The .jpg suffix is fixed whatever the source format.
        File file = new File(dir, System.currentTimeMillis() + "_" + Math.abs(uri.hashCode()) + ".jpg");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            // A null stream skips this URI, and the caller leaves it out of the result.
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void finishWith(ArrayList<String> paths) {
        // Holds one 0 per path, so its size always matches pictures.
        ArrayList<Integer> orientation = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            orientation.add(0);
        }
        Intent result = new Intent();
        result.putStringArrayListExtra("pictures", paths);
        result.putIntegerArrayListExtra("orientation", orientation);
        result.putExtra("actionType", actionType);
        // An empty path list counts as cancelled, but the extras are still attached.
        setResult(paths.isEmpty() ? RESULT_CANCELED : RESULT_OK, result);
        finish();
    }
}
