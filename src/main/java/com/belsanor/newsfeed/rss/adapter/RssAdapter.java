/*
 * Turns RssItem objects into list rows, inflating the layout given to the constructor or to
 * setLayoutId and filling in title, description, media buttons, date, favourite star and read
 * indicator. The previewOnly flag hides the star and the indicator. Tapping a star saves the new
 * favourite state through ProviderHelper and, only if that succeeds, flips the item in memory and
 * redraws the list. Tapping a media button goes to this adapter's own onClick, which asks another
 * app to open the media URL.
 */
package com.belsanor.newsfeed.rss.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.dao.model.Media;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.rss.utils.RssItemHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class RssAdapter extends ArrayAdapter<RssItem> implements OnClickListener {
	/**
	 * Resource id of the row layout; getView also compares it with a recycled view's id to decide
	 * whether that view can be reused.
	 */
	private int layoutId;
	private boolean previewOnly = false;
	

	public RssAdapter(Context context, int view) {
		super(context, 0);
		layoutId = view;
	}
	
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	public void add(RssItem object) {
		// An item already in the adapter is skipped; getPosition matches with RssItem's equals, so
		// that method decides what counts as a duplicate.
		if (getPosition(object) == -1) {
			super.add(object);
		}
	}
	
	/**
	 * Unlike add, this appends every element with no duplicate check, so a repeated item shows up
	 * twice.
	 */
	public void addAll(List<RssItem> objects) {
		for (RssItem i : objects) {
			super.add(i);
		}
	}

	@Override
	public long getItemId(int position) {
		// The row id is the item's own id, not its position, so an id stays with its item when the
		// list changes.
		return getItem(position).getId();
	}
	
	/**
	 * Any message sent here just redraws the list, on the thread that was current when the adapter
	 * was built.
	 */
	private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            RssAdapter.this.notifyDataSetChanged();
        }
    };
    
    /**
     * This method is used by ListView to populate its items by given position and convertView
     * to use old recycled view.
     * 
     * @param position Item position (0 ...)
     * @param convertView Initial recycled view 
     * @param parent ViewGroup to host returned view.
     * 
     * @return Prepared view to display item content or from a given convertView 
     * if it has same ID. 
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// A recycled view is reused only if its id equals layoutId; otherwise a fresh row is
		// inflated, which also covers a layoutId changed since that view was made.
		if (convertView != null && (convertView.getId() == layoutId)) {
			v = convertView;
		} else {
			v = View.inflate(getContext(), layoutId, null);
		}
		final RssItem item = getItem(position);
		// Set title
		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(item.getTitle());
		if (item.isRead()) {
			title.setTextColor(Color.GRAY);
		} else {
			title.setTextColor(Color.WHITE);
		}
		// Set description
		final TextView desc = (TextView) v.findViewById(R.id.desc);
        final LinearLayout medias = (LinearLayout)v.findViewById(R.id.medias);
		// Clears the media buttons left over from the item this view showed before.
		medias.removeAllViews();
		if (desc != null) {
		    Spanned t = item.getDescriptionSpanned(desc.getContext());
            desc.setText(t);
		}
		// Collapsed items hide the description and media; expanded items show the description plus
		// one play button per media, or hide the media strip when there is none.
		if (item.isExpanded()) {
			desc.setVisibility(View.VISIBLE);
            if (!item.getMedias().isEmpty()) {
                for (Media m : item.getMedias()) {
                    medias.addView(createMediaView(m));
                }
            	medias.setVisibility(View.VISIBLE);
            } else {
            	medias.setVisibility(View.GONE);
            }
		} else {
			desc.setVisibility(View.GONE);
			medias.setVisibility(View.GONE);
		}
			// Set date
		TextView date = (TextView) v.findViewById(R.id.date);
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);	
		Date result = item.getDate();
		// A missing date is shown as the current time.
		if (result == null) {
			result = new Date();
		}
		// getDateDif's text is appended right after the short date and time, with no separator.
		date.setText(df.format(result)+RssItemHelper.getDateDif(result));
		// Setup favorite symbol
		final ImageView fav = (ImageView) v.findViewById(R.id.fav);
		if (previewOnly) {
			fav.setVisibility(View.GONE);
		} else {
			if (item.isFav()) {
				fav.setImageResource(android.R.drawable.btn_star_big_on);
			} else {
				fav.setImageResource(android.R.drawable.btn_star_big_off);
			}
			fav.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The request is built from the item's current state; only a positive row
					// count from the provider flips the in-memory flag and redraws the list.
					int result = ProviderHelper.makeFav(getContext(), item.getId(), !item.isFav());
					if (result > 0) {
						item.setFav(!item.isFav());
						notifyDataSetInvalidated();
					}
				}
			});
		}
		// Set indicator
		ImageView indicator = (ImageView) v.findViewById(R.id.indicator); 
		if (previewOnly) {
			indicator.setVisibility(View.GONE);
		} else {
			if (item.isRead()) {
				indicator.setImageResource(R.drawable.rss_grey_dot);
			} else {
				indicator.setImageResource(R.drawable.rss_green_dot);
			}
		}
		// Set stored symbol
		ImageView stored = (ImageView) v.findViewById(R.id.stored);
		// The stored symbol is hidden for every row.
		stored.setVisibility(View.GONE);
		
		return v;
	}


    /**
     * The button keeps its media URL as its tag, and onClick reads it back from there.
     */
    private ImageButton createMediaView(Media m) {
        ImageButton result = new ImageButton(getContext());
        result.setTag(m.getMediaUrl());
        result.setOnClickListener(this);
        result.setImageResource(R.drawable.rss_play);
        return result;
    }


	/**
	 * The change shows on rows bound after this call, for example after notifyDataSetChanged.
	 */
	public void setPreviewOnly(boolean preview) {
		previewOnly = preview;
	}
	

    @Override
    public void onClick(View v) {
        if (v instanceof ImageButton) {
            // Only media buttons carry a String tag. Buttons with a null or empty URL do nothing,
            // nor do those whose URL no installed app opens.
            if (v.getTag() != null) {
                String url = (String)v.getTag();
                if (!"".equals(url)) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        getContext().startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
