/*
 * Binds conversation summaries to ListView rows and opens DialogActivity for a tapped row. getView
 * recycles rows through a ViewHolder stored as the view tag, shows the date or time of the last
 * message, styles outgoing messages and fills the avatar. A cached avatar is shown at once.
 * Otherwise, while canChange is set and Settings reports the databases loaded, getListAva runs on
 * ListTaskExecutor and the bitmap is posted back through the handler. reDraw then rebinds every
 * visible row in place.
 */
package com.elvoria.messenger.gui.list_adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.gui.activities.DialogActivity;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.ListTaskExecutor;
import com.elvoria.messenger.util.Settings;
import com.elvoria.messenger.util.UtilsActions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DialogListAdapter extends ArrayAdapter<ApiMessage> {
    public int count;
    /**
     * Static, so one flag governs every instance; while false, rows lacking a cached avatar start
     * no load and keep it hidden.
     */
    public static boolean canChange = true;

    private Context context;
    private List<ApiMessage> objects;
    private DialogListAdapter adapter = this;
    /**
     * Bound to the constructing thread's looper, so posted avatar updates run on that thread.
     */
    private Handler handler = new Handler();
    private ListView ourListView;

    public DialogListAdapter(final Context context, int textViewResourceId, List<ApiMessage> objects, ListView outListView) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
        this.ourListView = outListView;

        final List<ApiMessage> ourDialogs = objects;
        final Context ourContext = context;
        outListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int i,
                                    long arg3) {
                // Click positions run one ahead of the data list, so position 1 opens the first
                // conversation.
                ApiMessage am = ourDialogs.get(i-1);
                Intent chat = new Intent(ourContext, DialogActivity.class);

                // The chat and user identifiers, title and avatar URLs travel as extras to
                // DialogActivity.
                chat.putExtra("chat_id", am.getChatId());
                chat.putExtra("chat_active", am.getChatActive());
                chat.putExtra("admin_id", am.getAdminId());
                chat.putExtra("uid", am.getUid());

                chat.putExtra("title", am.getRealTitle());
                chat.putExtra("ava", am.getImageUrls());
                ourContext.startActivity(chat);

            }
        });

        count = 15;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // Inflation and view lookup happen once per row view; recycled rows reuse the holder from
        // the tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.dialog_list_element, null);

            holder = new ViewHolder();
            holder.avatar = (ImageView) v.findViewById(R.id.dialog_list_ava);
            holder.myPhoto = (ImageView) v.findViewById(R.id.dialog_list_myphoto);
            holder.title = (TextView) v.findViewById(R.id.dialog_list_title);
            holder.textOut = (TextView) v.findViewById(R.id.dialog_list_body_text_out);
            holder.time = (TextView) v.findViewById(R.id.dialog_list_time);

            holder.placeholder = (ImageView) v.findViewById(R.id.dialog_list_placeholder);
            holder.placeholder.setImageDrawable(Globals.drawableCache.get(R.drawable.camera_placeholder));

            holder.title.setTypeface(Globals.getMyriad());

            v.setTag(holder);
        } else
            holder = (ViewHolder) v.getTag();


        // A null item returns the row as inflated or recycled, without rebinding.
        final ApiMessage it = objects.get(position);
        if (it != null) {
            try {
                // getDate is in seconds.
                Date lastDate = new Date(it.getDate() * 1000L);
                Date currentDate = new Date();

                String time;

                // messages from another day show the date, today's show the time
                if (lastDate.getDate() != currentDate.getDate()
                        || lastDate.getMonth() != currentDate.getMonth()
                        || lastDate.getYear() != currentDate.getYear()) {
                    // The check above compares local day, month and year, so only a message from
                    // the current day shows hours and minutes.
                    time = new SimpleDateFormat("dd.MM").format(lastDate);
                } else {
                    time = new SimpleDateFormat("HH:mm").format(lastDate);
                }

                holder.time.setText(time);

                // Visibility, background and padding are reset on every bind because a recycled
                // row may still carry another conversation's state; INVISIBLE keeps the avatar's
                // space while it loads.
                holder.myPhoto.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.INVISIBLE);
                holder.title.setText(it.getRealTitle());
                holder.textOut.setVisibility(View.VISIBLE);
                holder.textOut.setText(it.getBody());
                // An out value of 1 adds the own-photo placeholder, the bubble background and a 6
                // dip left inset; other values clear both.
                if (it.getOut() == 1) {
                    holder.myPhoto.setVisibility(View.VISIBLE);
                    holder.myPhoto.setImageDrawable(Globals.drawableCache.get(R.drawable.photo_placeholder1));
                    holder.textOut.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.in_dialog_bg));
                    holder.textOut.setPadding(UtilsActions.getDip(6), 0, 0, 0);
                } else {
                    holder.textOut.setBackgroundDrawable(null);
                    holder.textOut.setPadding(0, 0, 0, 0);
                }
                final ViewHolder mHolder = holder;
                if (it.tryToGetListAva() != null) {
                    holder.avatar.setImageBitmap(it.tryToGetListAva());
                    holder.avatar.setVisibility(View.VISIBLE);
                } else if (canChange){
                    // Without loaded databases nothing is scheduled, so the avatar stays hidden
                    // until a later bind.
                    if (Settings.isDBsLoaded())
                        ListTaskExecutor.execute(new Runnable() {

                            public void run() {
                                try {
                                    // getListAva runs on the executor thread; only the resulting
                                    // bitmap crosses to the handler's thread.
                                    final Bitmap tmp = it.getListAva();
                                    handler.post(new Runnable() {
                                        public void run() {
                                            mHolder.avatar.setImageBitmap(tmp);
                                            mHolder.avatar.setVisibility(View.VISIBLE);
                                            // reDraw rebinds the visible rows so they pick up the
                                            // new avatar.
                                            adapter.reDraw();
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.d("vkmdebug", "", e);
                                }
                            }

                        });
                }

            } catch (Exception e) {
                // Any failure while binding is logged, and the partly bound row is still returned.
                Log.d("vkmdebug", "", e);
            }
        }
        return v;
    }

    private static class ViewHolder {
        ImageView avatar;
        ImageView myPhoto;
        TextView title;
        TextView textOut;
        TextView time;
        ImageView placeholder;
    }

    /**
     * Calls the list adapter's getView for each visible position, passing the child at the same
     * offset as convertView so rows rebind in place. With positions 10 to 14 visible, children 0
     * to 4 are reused.
     */
    public void reDraw() {
        ListView list = ourListView;
        int start = list.getFirstVisiblePosition();
        for (int i=start, j=list.getLastVisiblePosition();i<=j;i++)
            list.getAdapter().getView(i, list.getChildAt(i-start), list);
        return;
    }
}
