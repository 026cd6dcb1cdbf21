/*
 * Wraps the platform's pick, capture, decode, save, share and upload steps as static helpers with
 * no shared state. Picking starts an activity for a result under one of the request codes.
 * readBitmap and fixBitmapOrientation both take a Uri such as those results return; the second
 * rotates a bitmap that is already decoded, so it runs after the first. Saving writes PNG or GIF
 * files and turns them into file: Uris, which shareImage or startWithUri pass on. postImage sends
 * a file to a storage bucket as a multipart form.
 */
package io.kam.studio.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import io.kam.app.R;
import io.kam.studio.Configuration;
import io.kam.studio.models.S3Policy;
import io.kam.studio.search.SearchActivity;
import io.kam.studio.util.GifDecoder;
import io.kam.studio.util.GifEncoder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Picking, reading, saving, sharing and uploading of images. The request codes are shared with
 * the callers' onActivityResult: 8193 gallery, 8194 camera, 8195 trending photo, 8196 avatar.
 */
public class ImagePicker {

    public static void pickBackgroundFromGallery(Fragment fragment) {
        pickFromGallery(fragment, 8193);
    }

    public static void pickAvatarFromGallery(Fragment fragment) {
        pickFromGallery(fragment, 8196);
    }

    /**
     * ACTION_GET_CONTENT lets any app that offers images answer, so the chosen Uri may be a
     * content: Uri, which openStream reads through the content resolver.
     */
    private static void pickFromGallery(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The trending photo comes back as a Uri in the MediaStore.EXTRA_OUTPUT extra.
     */
    public static void pickBackgroundFromTrending(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), SearchActivity.class);
        intent.putExtra("trending", true);
        fragment.startActivityForResult(intent, 8195);
    }

    /**
     * Returns the file: Uri the camera writes to; the caller keeps it for the 8194 result.
     */
    public static Uri takeAPicture(Fragment fragment) {
        // getOutputMediaFile creates the Collages folder first, so the camera app has somewhere to
        // write; the file itself does not exist yet.
        Uri uri = Uri.fromFile(getOutputMediaFile());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        fragment.startActivityForResult(intent, 8194);
        return uri;
    }

    /**
     * A Uri with no scheme is taken as a bare path, as is a file: Uri; anything else, such as
     * content:, goes through the content resolver.
     */
    private static InputStream openStream(Context context, Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme()))
            return new FileInputStream(uri.getPath());
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Decodes the image at the Uri, sampled down to about the editor's image size.
     */
    public static Bitmap readBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and returns no pixels; a consumed
        // stream cannot be rewound, so the full decode opens the Uri a second time.
        options.inJustDecodeBounds = true;
        InputStream is = openStream(context, uri);
        BitmapFactory.decodeStream(is, null, options);
        is.close();

        options.inSampleSize = calculateInSampleSize(options, EditorRenderer.IMAGE_WIDTH, EditorRenderer.IMAGE_HEIGHT);
        options.inJustDecodeBounds = false;
        is = openStream(context, uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        // decodeStream returns null rather than throwing on data it cannot read, so a null here
        // becomes an IOException for the caller.
        if (bitmap == null) throw new IOException("Cannot decode " + uri);
        return bitmap;
    }

    /**
     * Turns the bitmap upright as its EXIF orientation says, and half a turn more on devices
     * with the rotation bug.
     */
    public static Bitmap fixBitmapOrientation(Context context, Uri uri, Bitmap bitmap, boolean hasRotationBug) {
        // Starting at 180 lets the EXIF turn add to the bug's half turn; for example the bug plus
        // ORIENTATION_ROTATE_180 gives 360, which the check below treats as no turn at all.
        int degrees = hasRotationBug ? 180 : 0;
        try {
            InputStream is = openStream(context, uri);
            int orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            is.close();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees += 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees += 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees += 270;
        } catch (IOException e) {
            // When the EXIF data cannot be read, only the bug's half turn, if any, is applied.
            e.printStackTrace();
        }
        if (degrees % 360 == 0) return bitmap;

        Matrix rotation = new Matrix();
        // The turn is about the centre, and createBitmap sizes the result to the turned bounds, so
        // a 90 or 270 degree turn swaps width and height.
        rotation.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
    }

    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Doubles the sample size while one more halving still leaves both sides at or above the
     * request, so the decoded image never falls below it. Example: 4000x3000 against 1000x750 goes
     * 1, 2, 4 and stops at 4, because 4000/8 is 500, under 1000; the decode is 1000x750. An image
     * already smaller than the request keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }

    public static File getOutputMediaFile() {
        return getOutputMediaFile(false);
    }

    /**
     * A new file in the public pictures folder: a .gif for an animated image, else a .png.
     */
    public static File getOutputMediaFile(boolean animated) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Collages");
        dir.mkdirs();
        // A random UUID in the name keeps the file of each call distinct.
        return new File(dir, "IMG_" + generateUUID() + (animated ? ".gif" : ".png"));
    }

    /**
     * Writes the bitmap as a PNG into the public pictures folder; null when that fails.
     */
    public static Uri savePublicBitmap(Context context, Bitmap bitmap) {
        File file = getOutputMediaFile(false);
        if (!writeBitmap(bitmap, file)) return null;
        Uri uri = Uri.fromFile(file);
        // The media scanner broadcast makes the new picture show up in gallery apps without
        // waiting for a rescan.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return uri;
    }

    public static Uri saveTemporaryBitmap(Context context, Bitmap bitmap) {
        // Shared files go to the app's cache folder rather than the public pictures folder;
        // temporaryDir decides which cache.
        File file = new File(temporaryDir(context), "share_" + generateUUID() + ".png");
        return writeBitmap(bitmap, file) ? Uri.fromFile(file) : null;
    }

    /**
     * Encodes the decoded frames again, with their delays, as a shareable temporary GIF.
     */
    public static Uri saveTemporaryVideo(Context context, GifDecoder decoder) throws IOException {
        File file = new File(temporaryDir(context), "share_" + generateUUID() + ".gif");
        GifEncoder encoder = null;
        // Each pass calls advance, then reads the frame and the delay at getCurrentFrameIndex,
        // pairing every frame with its own delay.
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            // The encoder is made on the first frame so its size comes from that frame; a decoder
            // with zero frames leaves it null, which the check after the loop reports.
            if (encoder == null)
                encoder = new GifEncoder(file.getPath(), frame.getWidth(), frame.getHeight(), (short) 0);
            encoder.addFrame(frame, decoder.getDelay(decoder.getCurrentFrameIndex()));
        }
        if (encoder == null) throw new IOException("The GIF has no frames");
        encoder.close();
        return Uri.fromFile(file);
    }

    private static File temporaryDir(Context context) {
        // getExternalCacheDir returns null when shared storage is not available, and the internal
        // cache is used instead.
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    private static boolean writeBitmap(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect; compress returns false when
            // the bitmap cannot be written, and that becomes the result.
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return written;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void shareImage(Activity activity, Uri uri, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type comes from the path suffix alone, so a .gif from saveTemporaryVideo goes
        // out as image/gif and any other path as image/png.
        intent.setType(uri.getPath().endsWith(".gif") ? "image/gif" : "image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * The picture an ImageView shows now, or null when it shows none.
     */
    public static Bitmap bitmapFromRemoteImageView(Context context, ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // A BitmapDrawable's own bitmap is returned as it is, without drawing.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no positive intrinsic size, such as plain colours, have no size to render
        // at, so they give null.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return null;

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw, or the drawable paints into whatever rectangle it last
        // had.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Opens the editor with the image as its background; each entry becomes a String extra.
     */
    public static void startWithUri(Activity activity, Uri uri, Map<String, String> params) {
        Intent intent = new Intent(activity, EditorActivity.class);
        // The image travels under EXTRA_STREAM, the same key shareImage uses for its stream.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        for (Map.Entry<String, String> param : params.entrySet())
            intent.putExtra(param.getKey(), param.getValue());
        activity.startActivity(intent);
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Uploads the file as an S3 browser form POST under policy.key + key. Returns null on
     * success, else the failure.
     */
    public static Exception postImage(S3Policy policy, String key, File file, String contentType) {
        // A random boundary makes it unlikely to occur inside the field values or the file bytes.
        String boundary = "----" + generateUUID();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(Configuration.rewriteUrl("https://s3.amazonaws.com/" + policy.bucket + "/"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // The key field joins the policy's prefix with the caller's key, so a prefix uploads/
            // and a key a.png give uploads/a.png; the same key names the file part below.
            writeField(out, boundary, "key", policy.key + key);
            writeField(out, boundary, "AWSAccessKeyId", policy.access_key);
            writeField(out, boundary, "acl", policy.acl);
            writeField(out, boundary, "policy", policy.policy);
            writeField(out, boundary, "signature", policy.signature);
            writeField(out, boundary, "Content-Type", contentType);
            // The file part is written after all the signed fields and carries the same content
            // type as the Content-Type field.
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + key
                    + "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
            copy(new FileInputStream(file), out);
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            // Closing the body stream completes the request; the response code is read only
            // afterwards.
            out.close();

            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails: 403 / 100 is 4, so it becomes an IOException
            // naming 403.
            if (status / 100 != 2) return new IOException("Upload failed with HTTP " + status);
            return null;
        } catch (Exception e) {
            return e;
        } finally {
            // The connection is released on every path, including the early return on a bad
            // status.
            if (connection != null) connection.disconnect();
        }
    }

    private static void writeField(DataOutputStream out, String boundary, String name, String value) throws IOException {
        // A null value leaves out the whole part, headers included, not only its body.
        if (value == null) return;
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // Values are written as UTF-8 bytes, while the header lines go through writeBytes, which
        // keeps only the low byte of each char, so header text must stay ASCII.
        out.write(value.getBytes("UTF-8"));
        out.writeBytes("\r\n");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        // The input is closed here, but out stays open for the closing boundary the caller writes.
        in.close();
    }
}
