/*
 * Lists every cached Sticker, most recently used first, loading them from the ActiveAndroid
 * database in update(). It keeps its own items list and overrides getItem and getCount to read it,
 * so ArrayAdapter's own storage stays unused and the list is empty until update() runs. getView
 * chooses the thumbnail source: a decoded local file for custom stickers, a network URL when one
 * is set, otherwise a cleared image. Animated stickers get a wiggle effect.
 */
package io.kam.studio.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.activeandroid.query.Select;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.studio.models.Sticker;
import io.kam.studio.util.FadeInNetworkImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CachedStickersAdapter extends ArrayAdapter<Sticker> {

    /**
     * Starts empty, so getCount is 0 and no rows are drawn before the first update().
     */
    List<Sticker> items = new ArrayList<Sticker>();
    int resource;

    public CachedStickersAdapter(Context context, int resource)
    {
        super(context, resource);
        this.resource = resource;
    }

    @Override
    public Sticker getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View returnView = convertView;
        // Inflated only when no recycled row is offered; recycled rows reuse their thumbnail view.
        if (returnView == null)
            returnView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        Sticker result = getItem(position);

        FadeInNetworkImageView itemThumbnail = (FadeInNetworkImageView)returnView.findViewById(R.id.item_thumbnail);
        if (result != null && result.is_custom) {
            Bitmap bm = null;
            try {
                // The local thumbnail is decoded at a sample size for 120 by 120; if reading
                // fails, bm stays null and the image is cleared.
                bm = SearchUtils.decodeSampledBitmapFromPrivatePath(getContext(), result.local_thumbnail_path, 120, 120);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            itemThumbnail.setImageUrl(result.local_thumbnail_path, MainActivity.getImageLoader(getContext()));
            // The decoded bitmap is set after the URL, so it is the last image assigned to the
            // view.
            itemThumbnail.setImageBitmap(bm);
        } else if (result != null && result.thumbnail_url != null && result.thumbnail_url.length() > 0){
            itemThumbnail.setImageUrl(result.thumbnail_url, MainActivity.getImageLoader(getContext()));
        } else {
            itemThumbnail.setImageBitmap(null);
            // An empty URL replaces whatever request a recycled row still held, so a previous
            // sticker does not show up here.
            itemThumbnail.setImageUrl("", MainActivity.getImageLoader(getContext()));
        }
        if (result.is_animated)
            StickersAdapter.wiggleEffect(getContext(), itemThumbnail);
        else
            itemThumbnail.setAnimation(null);

        return returnView;
    }

    public void update()
    {
        // Rows sorted by local_last_use descending put the sticker used most recently at position
        // 0.
        items = new Select().all().from(Sticker.class).orderBy("local_last_use DESC").execute();
        if (items == null)
            items = new ArrayList<Sticker>();

        notifyDataSetChanged();
    }
}
