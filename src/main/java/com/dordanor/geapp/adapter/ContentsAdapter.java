/*
 * Shows each Content in an array as a list row with its name and an icon chosen by its content
 * type. The constructor keeps the array it is given, and getView reads that array by position and
 * inflates a new row_content row on each call.
 */
package com.dordanor.geapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.geapp.R;
import com.dordanor.geapp.app.Config;
import com.dordanor.geapp.model.Content;

public class ContentsAdapter extends ArrayAdapter<Content> {
	
    private final String TAG = ContentsAdapter.class.getSimpleName();
	private Context context;
	private Content[] contents;
	
	public ContentsAdapter(Context context, Content[] values) {
		// The layout id passed up is -1 because getView inflates its own layout, so ArrayAdapter
		// never builds rows from a resource.
		super(context, -1, values);
		this.context = context;
		this.contents = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = inflater.inflate(R.layout.row_content, parent, false);
		
		ImageView thumbnail = (ImageView) rowView.findViewById(R.id.row_content_image);
		TextView title = (TextView) rowView.findViewById(R.id.row_content_title);
		
		title.setText(contents[position].getName());
		
		// The type is checked against five Config constants in turn; any other value sets no icon,
		// so the ImageView keeps what the layout gives it.
		if (contents[position].getType() == Config.CONTENT_TYPE_TEXT) {
			thumbnail.setImageResource(R.drawable.ic_text);
		}
		else if (contents[position].getType() == Config.CONTENT_TYPE_IMAGE) {
			thumbnail.setImageResource(R.drawable.ic_image);
		}
		else if (contents[position].getType() == Config.CONTENT_TYPE_AUDIO) {
			thumbnail.setImageResource(R.drawable.ic_audio);
		}
		else if (contents[position].getType() == Config.CONTENT_TYPE_VIDEO) {
			thumbnail.setImageResource(R.drawable.ic_video);
		}
		else if (contents[position].getType() == Config.CONTENT_TYPE_COMIC) {
			thumbnail.setImageResource(R.drawable.ic_comic);
		}
		
		return rowView;
	}
}
