/*
 * Shows an RSS feed's items as a paged list of ten per page. onCreate applies the saved skin, then
 * checks for a network: without one a dialog closes the activity, otherwise a progress dialog
 * stays up while a background thread downloads and SAX-parses the URL from the intent's "feedurl"
 * extra into newslist and the page counts. The thread then posts to mHander, which sets the title,
 * button states and first page, and dismisses the dialog. The page buttons change currentPage and
 * rebuild the adapter from getPageList, and a tapped item opens RssNewsContent.
 */
package com.evmelin.ebookReader;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelin.ebookReader.rss.data.RSSHandler;
import com.evmelin.ebookReader.rss.data.RssNews;
import com.evmelin.ebookReader.rss.data.RssNewsAdapter;
import com.evmelin.ebookReader.util.ParamterShared;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssNewsList extends ListActivity {
	
	private String rsstitle = "";
	private List<RssNews> newslist = new ArrayList<RssNews>();
	private int totalCount = 0;//当前一共有多少items
	private int pageSize = 10;//一页只能有显示多少个items
	private int totalPagecount = 0;//一共有多少页
	private int currentPage = 1;//当前第几页
	private Button backbutton;
	private Button frontbutton;
	private Button nextbutton;
	private TextView rsstitleText;
	private ProgressDialog dialog;
	private LinearLayout rssnewslistLay;
	
	/**
	 * The loader thread may not touch views, so it sends an empty message here; this Handler runs
	 * on the looper of the thread that built the activity, where the title, buttons and first page
	 * are set.
	 */
	private Handler mHander = new Handler(){
		public void handleMessage(Message msg){
			if(rsstitle.equals("")){//如果没有获取该rss新闻类别的名称就使用默认的
				rsstitleText.setText(R.string.newstitle);
			}
			else{
				rsstitleText.setText(rsstitle);
			}
			// Loading always shows page 1, so there is no previous page yet.
			frontbutton.setEnabled(false);
			frontbutton.setTextColor(Color.GRAY);
			
			if(totalPagecount < 2){//如果只有一页就不让下一页的按钮有效
				nextbutton.setEnabled(false);
				nextbutton.setTextColor(Color.GRAY);
			}
			
			// currentPage is still 1 here, so this is the first slice of at most pageSize items.
			List data = getPageList();
			setListAdapter(new RssNewsAdapter(RssNewsList.this, data));
			
			if(dialog != null){
				dialog.dismiss();
			}
			
		}
	};

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.newslist);
        init();
		if (!isNetworkVailable()) {
			showNoNetDialog();
		}
		else{
			loadData();
		}
	}
    
    private void init(){
    	rssnewslistLay = (LinearLayout) findViewById(R.id.rssnewslistlay);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		rsstitleText = (TextView)findViewById(R.id.newsbigtitle);
		backbutton = (Button)findViewById(R.id.backbutton1);
		frontbutton = (Button)findViewById(R.id.frontbutton);
		nextbutton = (Button)findViewById(R.id.nextbutton);
		
		ParamterShared paramterShared = new ParamterShared(this); 
		int skinIdx = paramterShared.getSkinIndex();
		// Index checks keep a stored skin index beyond either array from throwing; that resource
		// is then left as the layout sets it.
		if(skinIdx < Constant.SKIN_BG_RIGHT.length){
			rssnewslistLay.setBackgroundResource(Constant.SKIN_BG_RIGHT[skinIdx]);
		}
		if(skinIdx < Constant.SKIN_PAGE_BUTTON.length){
			backbutton.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[skinIdx]);
			frontbutton.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[skinIdx]);
			nextbutton.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[skinIdx]);
		}
    }
    
    
    private void loadData(){
    	// The dialog must exist before the thread starts, because the Handler dismisses it when
    	// loading finishes.
    	showRssProgressDialog(this);
    	thread.start();
    	
    	backbutton.setOnClickListener(pageButtonListener);
    	frontbutton.setOnClickListener(pageButtonListener);
    	nextbutton.setOnClickListener(pageButtonListener);
    }
    
    /**
     * Network I/O runs here, off the UI thread; newslist, totalCount, totalPagecount and rsstitle
     * are written before the message is sent, so the Handler sees them.
     */
    private Thread thread = new Thread(new Runnable() {
		public void run() {
			loadNews();
			mHander.sendEmptyMessage(0);
		}
	});
    
    /**
     * Any URL, parser or I/O error is printed and an empty list is returned, giving zero pages;
     * rsstitle is only overwritten after a successful parse, otherwise it stays "".
     */
    private List<RssNews> getRssNews(String feedURL){	
		List<RssNews> data = new ArrayList<RssNews>();
		try {
			URL url = new URL(feedURL); 
			SAXParserFactory saxfactory = SAXParserFactory.newInstance(); 
			saxfactory.setNamespaceAware(true);//RSSHandler按localName比对标签
			SAXParser sp = saxfactory.newSAXParser(); 
			XMLReader xmlreader = sp.getXMLReader(); 
			disableExternalEntities(xmlreader);
			RSSHandler myhandler = new RSSHandler();//解析
			xmlreader.setContentHandler(myhandler); 
			InputStream in = url.openStream();
			// The finally block closes the stream even when parsing throws.
			try {
				xmlreader.parse(new InputSource(in)); 
			} finally {
				in.close();
			}
			data = myhandler.getRssData();//获得新闻数据列表
			rsstitle = myhandler.getRssTitle();//获得新闻数据列表标题
		}catch (MalformedURLException e) {
			e.printStackTrace();
	    } catch (ParserConfigurationException e) {
		    e.printStackTrace();
	    }catch (SAXException e) {
		    e.printStackTrace();
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
		return data;
	}
    
    // 不解析外部实体；解析器不支持某项设置时忽略
    private void disableExternalEntities(XMLReader xmlreader){
    	try {
    		xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	} catch (SAXException e) {
    	}
    	try {
    		xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (SAXException e) {
    	}
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter only holds the current page, so the position is offset by the earlier pages:
		// page 3, position 4 gives 2*10+4 = 24.
		RssNews rssnews = newslist.get((currentPage-1)*pageSize + position);
		Intent intent = new Intent(this, RssNewsContent.class);
		Bundle bundle = new Bundle();
	   	bundle.putString("title", rssnews.getTitle());//新闻标题
	   	bundle.putString("desc", rssnews.getDesc());//新闻内容  
	   	bundle.putString("link", rssnews.getLink());//新闻链接
	   	intent.putExtras(bundle);
    	startActivity(intent);	
	}
    
    private void loadNews(){
    	Intent intent = getIntent();
		String feedurl = intent.getExtras().getString("feedurl");
		newslist = getRssNews(feedurl);
    	totalCount = newslist.size();//当前一共有多少items
		// Rounds up so a partial last page counts: 23 items give 2 + 1 = 3 pages, and 0 items give
		// 0.
		totalPagecount = totalCount/pageSize + (totalCount%pageSize > 0 ? 1 : 0); //一共有多少页
    }
    
    /**
     * Copies indices (currentPage-1)*pageSize up to currentPage*pageSize-1, stopping sooner at
     * totalCount: page 3 of 23 items yields indices 20, 21 and 22.
     */
    private List getPageList(){
    	List showlist = new ArrayList();
    	for(int i = (currentPage-1)*pageSize; i < totalCount; i++){
    		showlist.add(newslist.get(i));
    		if(i == currentPage*pageSize - 1 || i == totalCount){
    			break;
    		}
    	}
    	return showlist;
    }
    
    private void getFrontPage(){
		// There is no lower bound check; the front button being disabled on page 1 keeps
		// currentPage at 1 or more.
		currentPage--;
		if(currentPage == 1){
			frontbutton.setEnabled(false);
			frontbutton.setTextColor(Color.GRAY);
			nextbutton.setEnabled(true);
			nextbutton.setTextColor(Color.WHITE);
		}
		else{
			frontbutton.setEnabled(true);
			frontbutton.setTextColor(Color.WHITE);
			nextbutton.setEnabled(true);
			nextbutton.setTextColor(Color.WHITE);
		}
    	List data = getPageList();
    	setListAdapter(new RssNewsAdapter(RssNewsList.this, data));
    }
    
    private void getNextPage(){
    	// Likewise unchecked; the next button is disabled on the last page, and from the start
    	// when there are fewer than two pages.
    	currentPage++;
		if(currentPage == totalPagecount){
			nextbutton.setEnabled(false);
			nextbutton.setTextColor(Color.GRAY);
			frontbutton.setEnabled(true);
			frontbutton.setTextColor(Color.WHITE);
		}
		else{
			nextbutton.setEnabled(true);
			nextbutton.setTextColor(Color.WHITE);
			frontbutton.setEnabled(true);
			frontbutton.setTextColor(Color.WHITE);
		}
		List data = getPageList();
		setListAdapter(new RssNewsAdapter(RssNewsList.this, data));
    }
    
    /**
     * One listener serves all three buttons, picked by view id; the back button closes the
     * activity.
     */
    View.OnClickListener pageButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.backbutton1:
				RssNewsList.this.finish();
				break;
			case R.id.frontbutton:
				getFrontPage();
				break;
			case R.id.nextbutton:
				getNextPage();
				break;
			default:
				break;
			}
		}
	};
	
	private void showRssProgressDialog(Context context) {
    	// The dialog is indeterminate and cannot be cancelled, so it stays until the Handler
    	// dismisses it.
    	dialog = ProgressDialog.show(this, getString(R.string.linknet), getString(R.string.wait), true, false);
	}
    
	private boolean isNetworkVailable() {
		ConnectivityManager cManager = (ConnectivityManager) getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// True only when there is an active network and it reports itself available.
		if (info != null && info.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}
    
	private void showNoNetDialog() {
        // Nothing is loaded in this case; confirming the dialog closes the activity.
        new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.nonettitle)
				.setMessage(R.string.nonetmessage)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			// 确定按钮事件
					public void onClick(DialogInterface dialog, int whichButton) {
						RssNewsList.this.finish();
					}
				}).show();
	}
    
}
