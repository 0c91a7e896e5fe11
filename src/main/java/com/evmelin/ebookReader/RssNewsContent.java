/*
 * Shows a single RSS news item on its own screen. The title, description and link arrive as extras
 * on the starting Intent. The description gets a trailing " ...." and web addresses in the link
 * text become tappable. Background images for the layout and back button come from the skin index
 * saved in shared parameters.
 */
package com.evmelin.ebookReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.util.ParamterShared;

public class RssNewsContent extends Activity {
	private LinearLayout rssnewscontentLay;
	private Button backbutton;
	private TextView titleText;
	private TextView descText;
	private TextView linkText;
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.newscontent);
    	rssnewscontentLay = (LinearLayout)findViewById(R.id.rssnewscontentlay);
    	titleText = (TextView)findViewById(R.id.newstitle);
    	descText = (TextView)findViewById(R.id.newscontext);
    	linkText = (TextView)findViewById(R.id.newslink);
    	backbutton = (Button)findViewById(R.id.backbutton2);
    	backbutton.setOnClickListener(buttonclicklistener);
    	ParamterShared pref = new ParamterShared(this);
        int skinIndex = pref.getSkinIndex();
        // Each skin image is applied only when the saved index lies within its array; otherwise
        // the layout keeps its default background.
        if (skinIndex < Constant.SKIN_BG_RIGHT.length) {
            rssnewscontentLay.setBackgroundResource(Constant.SKIN_BG_RIGHT[skinIndex]);
        }
        if (skinIndex < Constant.SKIN_PAGE_BUTTON.length) {
            backbutton.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[skinIndex]);
        }
    	descText.setOnTouchListener(null);	
		Intent intent = getIntent();
		// The starting Intent must carry extras under the keys title, desc and link.
		Bundle bundle = intent.getExtras();	
		titleText.setText(bundle.getString("title"));
		descText.setText(bundle.getString("desc")+" ....");
		linkText.setText(bundle.getString("link"));
		// Turns any web URL in the link text into a clickable span.
		Linkify.addLinks(linkText, Linkify.WEB_URLS);
		
    }
    /**
     * Finishing returns the user to whichever activity started this one.
     */
    View.OnClickListener buttonclicklistener = new View.OnClickListener(){
    	public void onClick(View v){
    		RssNewsContent.this.finish();
    	}
    };
}
