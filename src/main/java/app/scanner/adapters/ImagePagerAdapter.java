/*
 * Supplies ViewPager pages, each showing one image file from a path list in a zoomable
 * GestureImageView with a progress bar. instantiateItem inflates a page, starts a Glide load of
 * the file and adds the page to the container. If Glide fails, Universal Image Loader retries the
 * same file and reports its failure reason in a toast. The page view itself serves as the key
 * object, which isViewFromObject and destroyItem rely on.
 */
package app.scanner.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cam.scanner.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obmeren.gesture.GestureImageView;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList paths;

    public ImagePagerAdapter(Context context, ArrayList paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object
            object) {
        // The object is the page view that instantiateItem returned, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every existing page as gone on notifyDataSetChanged,
        // so all pages are destroyed and rebuilt from the current list.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent; addView below attaches it to the container.
        View inflatedView = View.inflate(context, R.layout.custom_viewpager_layout, null);
        final GestureImageView imageView = inflatedView.findViewById(R.id.mcurrentImageViewPager);
        final ProgressBar progressBar = inflatedView.findViewById(R.id.mProgressBar);
        Glide.with(context).load(new File((String) paths.get(position)))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Glide could not load the file, retry with the other image loader
                        ImageLoader.getInstance().displayImage("file:///" + (String) paths.get(position), imageView, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // The failure type picks the toast text; the progress bar is
                                // hidden whether the fallback load succeeds or fails.
                                String message = null;
                                switch (failReason.getType()) {
                                    case IO_ERROR:
                                        message = "Input/Output error";
                                        break;
                                    case DECODING_ERROR:
                                        message = "Image can't be decoded";
                                        break;
                                    case NETWORK_DENIED:
                                        message = "Downloads are denied";
                                        break;
                                    case OUT_OF_MEMORY:
                                        message = "Out Of Memory error";
                                        break;
                                    case UNKNOWN:
                                        message = "Unknown error";
                                        break;
                                }
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        // Returning false leaves Glide's normal failure handling on the target in
                        // place alongside the fallback load.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Hides the spinner once Glide has the image; returning false lets Glide
                        // set the drawable on the view.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(imageView);
        container.addView(inflatedView);
        return inflatedView;
    }

    @Override
    public boolean isViewFromObject(View view, Object
            object) {
        // Pages are keyed by the view itself, matching what instantiateItem returns.
        return view == object;
    }
}
