/*
 * Builds the rows of the journey list from a shared list of JourneyItem values, inflating a
 * location row or a mood row depending on each item's type. Location rows cycle through five
 * background drawables by position, and the row at the selected position is drawn with a highlight
 * instead. positionSelected and loadLocations change that state and ask the list to redraw. Times
 * arrive in 24-hour form and are shown in 12-hour form with an AM or PM suffix.
 */
package com.solvitra.truemobilehealth.journey;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.DisplayMood;
import com.solvitra.truemobilehealth.GlideApp;
import com.solvitra.truemobilehealth.R;

import java.util.List;

class LocationsListAdapter extends ArrayAdapter<JourneyItem> {
    //Keep track of the currently selected position
    private int pos = 100000;
    private static final int TYPE_LOCATION = 0;
    private static final int TYPE_MOOD = 1;
    //Interface variables
    private LayoutInflater inflater;
    private Context context;
    private List<JourneyItem> journeyItems;


    public LocationsListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<JourneyItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ArrayAdapter keeps this same list as its data, so changes made through loadLocations
        // also change getCount and getItem.
        journeyItems = objects;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        JourneyItem item = journeyItems.get(position);
        // getType only yields 0 or 1, which match the two constants. convertView is not reused, so
        // each call inflates a fresh layout of the matching row type.
        int type = item.getType();
        switch (type){
            case TYPE_LOCATION:
                view = inflater.inflate(R.layout.location_list_item, parent, false);
                createLocationItem(view, position, item);
                break;
            case TYPE_MOOD:
                view = inflater.inflate(R.layout.mood_list_item, parent, false);
                createMoodItem(view, item);
                break;
        }
        return view;
    }

    private void createMoodItem(View convertView, JourneyItem item) {
        ImageView emojiImg = (ImageView)convertView.findViewById(R.id.emojiView);
        // The mood's type selects its display record from the database. The image is taken only
        // from Glide's cache, so nothing is fetched over the network here.
        DisplayMood displayMood = DatabaseHandler.getInstance(context).getDisplayMood(item.getMood().getType());
        GlideApp.with(context).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .onlyRetrieveFromCache(true)
                .load(displayMood.getList_image_url())
                .into(emojiImg);
        TextView feeling = (TextView)convertView.findViewById(R.id.moodTextView);
        String feelingString = context.getString(R.string.mood_feeling,displayMood.getName());
        feeling.setText(feelingString);
        TextView time = (TextView)convertView.findViewById(R.id.timeViewMood);
        // The mood date is split on whitespace and the second part is taken as the time, so the
        // date text must contain whitespace before the time.
        String[] dateSplit = item.getMood().getDate().split("\\s+");
        time.setText(getFormattedTime(dateSplit[1]));
    }

    private void createLocationItem(View view, int position, JourneyItem item) {
        //Set background colour of item
        RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.journeyItemLayout);
        // Position modulo 5 picks the background, so position 7 uses the third drawable. The
        // selected check that follows overrides it.
        switch (position % 5){
            case 0:
                layout.setBackgroundResource(R.drawable.journey_item_background);
                break;
            case 1:
                layout.setBackgroundResource(R.drawable.journey_item_background_2);
                break;
            case 2:
                layout.setBackgroundResource(R.drawable.journey_item_background_3);
                break;
            case 3:
                layout.setBackgroundResource(R.drawable.journey_item_background_4);
                break;
            case 4:
                layout.setBackgroundResource(R.drawable.journey_item_background_5);
                break;
        }
        //Set if position is highlighted
        if(pos == position){
            layout.setBackgroundResource(R.drawable.journey_item_background_selected);
        }
        //Set views text
        TextView title = (TextView)view.findViewById(R.id.titleTextView);
        TextView address = (TextView)view.findViewById(R.id.addressView);
        TextView time = (TextView)view.findViewById(R.id.timeView);
        String arrivedTimeStr = item.getLocation().getArrived();
        String departedTimeStr = item.getLocation().getDeparted();
        String arrivedTime = getFormattedTime(arrivedTimeStr);
        String departTime = getFormattedTime(departedTimeStr);
        String timeString = arrivedTime+"\nto "+departTime;
        // When arrival and departure format to the same time, a single time is shown instead of a
        // range.
        if(arrivedTime.equals(departTime)){
            timeString = arrivedTime;
        }
        // Three fixed names are replaced by localized strings, and any other name is shown as
        // received.
        switch (item.getLocation().getName()){
            case "Unknown":
                title.setText(R.string.unknown);
                break;
            case "Mobile Location Services Disabled":
                title.setText(R.string.mobile_location_services_disabled);
                break;
            case "In Transit":
                title.setText(R.string.inTransit);
                break;
            default:
                title.setText(item.getLocation().getName());
        }
        address.setText(item.getLocation().getAddress());
        time.setText(timeString);
    }

    /**
     * Expects hour and minute separated by a colon. Hour 12 keeps its text and gains PM, and hours
     * above 12 are reduced by 12, so 13:05 becomes 1:05 PM. Hour 0 becomes 12, so 00:15 becomes
     * 12:15 AM. Other hours keep their text and gain AM, so 09:45 becomes 09:45 AM.
     */
    private String getFormattedTime(String time){
        int hour = Integer.parseInt(time.split(":")[0]);
        String minute = time.split(":")[1];
        if (hour == 12){
            time = time.concat(" PM");
        }
        if (hour > 12){
            time = hour-12+":"+minute+" PM";
        }else if (hour == 12){
            //do nothing
        }else {
            time = time.concat(" AM");
        }
        if(hour==0){
            time = hour+12+":"+minute+" AM";
        }
        return time;
    }

    @Nullable
    @Override
    public JourneyItem getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Function to recalculate the inflation if more locations have been loaded.
     * @param locations A list of locations including any newly received locations.
     */
    public void loadLocations(List<JourneyItem> locations){
        // The list is emptied and refilled in place rather than replaced, so the superclass, which
        // holds the same list, sees the new items.
        journeyItems.clear();
        journeyItems.addAll(locations);
        notifyDataSetChanged();
    }

    /**
     * Function to set the position that should be highlighted.
     * @param newPosition The new position that is selected
     */
    public void positionSelected(int newPosition){
        pos = newPosition;
        notifyDataSetChanged();
    }
}
