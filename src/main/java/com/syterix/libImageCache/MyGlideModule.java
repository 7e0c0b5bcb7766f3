/*
 * Gives Glide an LRU memory cache of MaxStorageForMemory bytes and a disk cache in the app's
 * internal cache directory capped at MaxStorageForSDCard bytes; registerComponents adds nothing,
 * so Glide's default components stay in use.
 */
package com.syterix.libImageCache;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class MyGlideModule implements GlideModule {
    @Override public void applyOptions(Context context, GlideBuilder builder) {
        builder.setMemoryCache(new LruResourceCache(ImageCacheDefaultValue.MaxStorageForMemory));
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, ImageCacheDefaultValue.MaxStorageForSDCard));
    }

    @Override public void registerComponents(Context context, Glide glide, Registry registry) {
    }
}
