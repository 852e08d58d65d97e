/*
 * Binds friends to ListView rows showing the full name and an avatar, recycling rows through a
 * ViewHolder stored as the view tag. A cached avatar is shown at once. Otherwise, while canChange
 * is set and Settings reports the databases loaded, getListAva runs on ListTaskExecutor and the
 * bitmap is posted back through the handler. The holder records its current position, so a late
 * bitmap is applied only to a row still showing the same item. reDraw then rebinds the visible
 * rows.
 */
package com.elvoria.messenger.gui.list_adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.ListTaskExecutor;
import com.elvoria.messenger.util.Settings;

import java.util.List;

public class FriendListAdapter extends ArrayAdapter<ApiUser> {

    public int count;
    /**
     * Static, so one flag governs every instance; while false, no new avatar loads start.
     */
    public static boolean canChange = true;

    private Handler handler;
    private Context context;
    private List<ApiUser> objects;
    private FriendListAdapter adapter = this;
    private ListView ourListView;

    public FriendListAdapter(Context context, int textViewResourceId, final List<ApiUser> objects, ListView outListView) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
        this.ourListView = outListView;
        // Created on the constructing thread, so avatar results are posted to that thread's
        // looper.
        handler = new Handler();

        count = 15;

    }

    private ImageView avatar;
    private TextView name;

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.friend_list_element, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) v.findViewById(R.id.friend_list_ava);
            holder.name = (TextView) v.findViewById(R.id.friend_list_name);

            holder.placeholder = (ImageView) v.findViewById(R.id.placeholder);
            holder.placeholder.setImageDrawable(Globals.drawableCache.get(R.drawable.camera_placeholder));

            holder.name.setTypeface(Globals.getMyriad());

            v.setTag(holder);
        } else
            holder = (ViewHolder) v.getTag();

        final ApiUser it = objects.get(position);
        if (it != null) {
            try {
                // The avatar is hidden on every bind so a recycled row never shows the previous
                // friend's picture.
                holder.avatar.setVisibility(View.INVISIBLE);
                // Recorded here and compared when a loaded bitmap arrives.
                holder.position = position;
                holder.name.setText(it.getFirstName() + " "
                        + it.getLastName());

                if (it.tryGetListAva() != null) {
                    holder.avatar.setImageBitmap(it.tryGetListAva());
                    holder.avatar.setVisibility(View.VISIBLE);
                } else if (canChange){
                    final ViewHolder mHolder = holder;
                    // The position at request time; if the row is rebound to another position
                    // before the bitmap arrives, the result is dropped.
                    final int currentPositon = position;
                    // Without loaded databases no load is scheduled, and the avatar stays hidden.
                    if (Settings.isDBsLoaded())
                    ListTaskExecutor.execute(new Runnable() {

                        public void run() {
                            try {
                                final Bitmap tmp = it.getListAva();
                                handler.post(new Runnable() {
                                    public void run() {
                                        // skip if the row was reused for another item meanwhile
                                        if (mHolder.position == currentPositon) {
                                            mHolder.avatar.setImageBitmap(tmp);
                                            mHolder.avatar.setVisibility(View.VISIBLE);
                                            adapter.reDraw();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.d("vkmdebug", "", e);
                            }
                        }
                    });
                }

            } catch (Exception e) {
                // Binding errors are logged, and the row is returned as far as it got.
                Log.d("vkmdebug", "", e);
            }
        }

        return v;
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        ImageView placeholder;
        int position;
    }

    /**
     * Rebinds visible rows in place by passing each child at offset i minus the first visible
     * position as convertView to the list adapter's getView.
     */
    public void reDraw() {
        ListView list = ourListView;
        int start = list.getFirstVisiblePosition();
        for (int i=start, j=list.getLastVisiblePosition();i<=j;i++)
            list.getAdapter().getView(i, list.getChildAt(i-start), list);
        return;
    }

}
