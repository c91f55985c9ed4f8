/*
 * Feeds a RecyclerView with app entries from three parallel lists: names, icon URLs and links. The
 * item count comes from dLink, so dName and dIcon must hold at least as many entries, index for
 * index. Each row loads its icon through Glide with the launcher icon as a placeholder. Tapping a
 * row opens its link with an ACTION_VIEW intent and shows a toast if no app can handle it.
 */
package independenceday.dpmaker.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import independenceday.dpmaker.R;

import java.util.ArrayList;

public class AppList_Adapter_splash1 extends RecyclerView.Adapter<AppList_Adapter_splash1.MyViewHolder> {

    private static LayoutInflater inflater = null;
    private Context context;
    ArrayList<String> dLink = new ArrayList<String>();
    ArrayList<String> dName = new ArrayList<String>();
    ArrayList<String> dIcon = new ArrayList<String>();

    int width;
    SparseBooleanArray mSparseBooleanArray;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgIcon;
        public TextView txtname;
        public int position = getAdapterPosition();

        public MyViewHolder(View view) {
            super(view);
            imgIcon = view.findViewById(R.id.imglogo);
            txtname = view.findViewById(R.id.txtname);
        }
    }

    /**
     * The lists are kept by reference, so later changes by the caller appear once the RecyclerView
     * rebinds.
     */
    public AppList_Adapter_splash1(Context context, ArrayList<String> dLink, ArrayList<String> dIcon, ArrayList<String> dName) {
        this.context = context;
        this.dLink = dLink;
        this.dName = dName;
        this.dIcon = dIcon;
        mSparseBooleanArray = new SparseBooleanArray(dLink.size());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params, and attachToRoot is false because the
        // RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_appstore_splash, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.txtname.setText(dName.get(position));
        // Selecting the TextView is what lets a marquee-ellipsized label scroll.
        holder.txtname.setSelected(true);
        Glide.with(context).load(dIcon.get(position)).placeholder(R.mipmap.ic_launcher).crossFade().into(holder.imgIcon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position passed at bind time, which the listener captures.
                Uri uri = Uri.parse(dLink.get(position));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        System.gc();
    }

    @Override
    public int getItemCount() {
        return dLink.size();
    }

}
