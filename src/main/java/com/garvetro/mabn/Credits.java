/*
 * A fragment that inflates the credits layout. Once the view exists, it sets the "mABN" title with
 * its first letter colored dark red and in a bold condensed Roboto font. The subtitle, technology
 * and developer lines get a light Roboto font. Both fonts are loaded from the app's assets each
 * time the view is created.
 */
package com.garvetro.mabn;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Credits extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.credits, container, false);
	}
	@Override
	 public void onViewCreated(View view, Bundle savedInstanceState) {
	  super.onViewCreated(view, savedInstanceState);
		// Asset paths are relative to the app's assets folder; createFromAsset needs the fragment
		// to be attached so getActivity() returns the host.
		Typeface rcb = Typeface.createFromAsset(getActivity().getAssets(),"fonts/RobotoCondensed_Bold.ttf");
		Typeface rl = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto_Light.ttf");
		TextView title = (TextView) view.findViewById(R.id.mreporter_title);
		Spannable wordToSpan = new SpannableString("mABN");   
		// The span covers index 0 up to 1, so only the "m" takes the color; EXCLUSIVE_EXCLUSIVE
		// keeps it from spreading to text inserted at either edge.
		wordToSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 154, 5, 5)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText(wordToSpan);
		title.setTypeface(rcb);
		TextView subtitle = (TextView) view.findViewById(R.id.app_subtitle);
		TextView technology_by = (TextView) view.findViewById(R.id.technology_by);
		TextView developer_credits = (TextView) view.findViewById(R.id.developer_credits);
		subtitle.setTypeface(rl);
		technology_by.setTypeface(rl);
		developer_credits.setTypeface(rl);
	 }
	 
}
