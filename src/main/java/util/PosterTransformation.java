/*
 * A Glide bitmap transformation that rounds poster corners by a fixed 16 pixels and ignores the
 * requested size.
 */
package util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Rounded corners of the film poster, applied after the centre crop. */
public final class PosterTransformation extends BitmapTransformation {
    /**
     * The ID feeds both the disk cache key and hashCode; changing RADIUS_PX needs a new ID, or
     * cached posters with the old radius are reused.
     */
    private static final String ID = "util.PosterTransformation.16";
    private static final int RADIUS_PX = 16;

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.roundedCorners(pool, toTransform, RADIUS_PX);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        // Every instance is equal to every other, which matches the constant hashCode.
        return o instanceof PosterTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
