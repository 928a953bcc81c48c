/*
 * Narrows Glide's RequestManager so its request methods hand back this package's
 * GlideRequestBuilder or GlideRequests instead of the base types. as() is the one place here that
 * creates builders; the other overrides call the parent and cast its result, and setRequestOptions
 * makes sure stored default options are GlideRequestOptions.
 */
package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.File;
import java.net.URL;

public class GlideRequests extends com.bumptech.glide.RequestManager {
    /**
     * All arguments go straight to RequestManager, which keeps the glide and context fields that
     * as() reads.
     */
    public GlideRequests(Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // The casts in the other as and load overrides hold only while the parent builds its
        // builders through this method.
        return new GlideRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequests addDefaultRequestListener(com.bumptech.glide.request.RequestListener<Object> requestListener) {
        // The parent returns itself here, so the cast only restores the subtype for chaining.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // asBitmap, asFile, asGif and asDrawable differ only in the resource class their builder
        // is typed to.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<File> asFile() {
        return (GlideRequestBuilder<File>) super.asFile();
    }

    @Override
    public GlideRequestBuilder<GifDrawable> asGif() {
        return (GlideRequestBuilder<GifDrawable>) super.asGif();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<File> downloadOnly() {
        // downloadOnly and download(model) give File builders, so the result is the fetched file
        // rather than a decoded image.
        return (GlideRequestBuilder<File>) super.downloadOnly();
    }

    @Override
    public GlideRequestBuilder<File> download(Object model) {
        return (GlideRequestBuilder<File>) super.download(model);
    }


    @Override
    public GlideRequestBuilder<Drawable> load(Object model) {
        // Every load overload yields a Drawable builder; only the model type accepted differs.
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Bitmap bitmap) {
        return (GlideRequestBuilder<Drawable>) super.load(bitmap);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Drawable drawable) {
        return (GlideRequestBuilder<Drawable>) super.load(drawable);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(File file) {
        return (GlideRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Deprecated
    @Override
    public GlideRequestBuilder<Drawable> load(URL url) {
        // Marked deprecated to match the parent's own deprecated URL overload.
        return (GlideRequestBuilder<Drawable>) super.load(url);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(byte[] model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public synchronized GlideRequests setDefaultRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        // Returns the same manager cast back to this subtype so chained calls keep the narrowed
        // methods.
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    // Plain options are wrapped so the stored options are always GlideRequestOptions.
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions toSet) {
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            // apply copies toSet's settings onto a fresh GlideRequestOptions, leaving the caller's
            // object unchanged.
            super.setRequestOptions(new GlideRequestOptions().apply(toSet));
        }
    }
}
