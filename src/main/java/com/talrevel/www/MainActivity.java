/*
 * Shows a paged grid of products for one category, fetched as JSON from a server and placed under
 * a header view, with a left sliding menu for switching category or opening other screens.
 * onCreate builds the views and starts a worker thread for page 1. Each page goes through getData
 * and parseJSON and reaches the UI thread as message 100 on mHandler, which appends it to
 * productList and refreshes ItemAdapter. ScrollListener asks for the next page when the last grid
 * item is visible, gated by loadfinish and by the pageCount the server last reported, while a tap
 * opens the item's shortLinkUrl and the back key runs exit().
 */
package com.talrevel.www;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity{
	
	private GridViewWithHeaderAndFooter gridView;
	private ItemAdapter adapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Products of every page loaded so far, appended page by page; it changes only in mHandler on
	 * the UI thread and is read by position in ItemAdapter and openItemLink.
	 */
	private List<Product> productList = new ArrayList<Product>();
	private WindowManager wm;
	/**
	 * Items requested per page, and also the divisor ScrollListener uses to work out how many
	 * pages are already loaded.
	 */
	private int pageSize = 20;
	/**
	 * Page total, starting at 10 and replaced by each reply's pageCount, or set to 1 when a reply
	 * is not ok.
	 */
	private int pageCount = 10;
	/**
	 * False until the first page arrives and again while a later page is in flight, so
	 * ScrollListener starts at most one request at a time.
	 */
	private boolean loadfinish = false;
	private SlidingMenu menu;
    /**
     * Time of the last back press that showed the exit hint, with 0 meaning none yet.
     */
    private long exitTime = 0;	
	private String catName;
	/**
	 * Category sent to the server: it stays 1 without extras and becomes 2 if catName is passed
	 * without catId.
	 */
	private int catId=1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		//默认分类名称
		catName = getString(R.string.productlist_title); 
		
		// 窗口管理器，用于获取屏幕宽度
		wm = this.getWindowManager();

		Intent it = this.getIntent();
		// Extras are read only when catName is present, so a catId passed on its own is ignored.
		if(it!=null && (it.getStringExtra("catName")!=null)){
			catId = it.getIntExtra("catId", 2);
			catName = it.getStringExtra("catName");
		}

		// 标题栏
		TextView txtCat = (TextView)findViewById(R.id.productlist_title);
		txtCat.setText(catName);
		
		// Configures the shared ImageLoader singleton with defaults before any getView call
		// displays an image.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Every display shows ic_stub while loading, for an empty URL and on failure, and keeps
		// images in both the memory cache and the disk cache.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_stub).cacheInMemory(true)
				.cacheOnDisk(true).build();
		
		gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.mainGridView);
		// Inflated without a parent, so its size comes only from the LayoutParams set below.
		View gridHeaderView = LayoutInflater.from(this).inflate(R.layout.sliderview, null);

		Point outSize = new Point();
		wm.getDefaultDisplay().getSize(outSize);//获取屏幕宽高
		// Header is sized to a 72:29 ratio of the screen width less 10 px. Multiplying first keeps
		// the ratio: for a 1080 px screen this gives 1070 * 29 / 72 = 430 px high.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(outSize.x - 10, (outSize.x - 10) * 29 / 72);
		gridHeaderView.setLayoutParams(params);
		// 设置GridView的头部视图
		gridView.addHeaderView(gridHeaderView);
		gridView.setOnScrollListener(new ScrollListener());
		adapter = new ItemAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				openItemLink(position);
			}
		});

		// 左菜单栏
		initLeftMenu();

		// 处理数据，加载商品
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts empty so that message 100 still goes out, with no products, when getData
				// throws.
				List<Product> result = new ArrayList<Product>();
				try{
					result = getData(1, pageSize);
				}catch(Exception ex){
					mHandler.sendEmptyMessage(101);
				}
				// 发布消息到UI主线程，加载商品
				mHandler.sendMessage(mHandler.obtainMessage(100, result));
			}
		}).start();
		
	}

	/**
	 * Opens the product's short link with ACTION_VIEW, leaving the choice of app to the system.
	 */
	private void openItemLink(int position) {
		Uri uri = Uri.parse(productList.get(position).shortLinkUrl);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}
	
	/**
	 * Builds the URL from the domain string resource plus page, pageSize and the current catId
	 * (for example page=2&pageSize=20&catId=1), passes it to Service.readParse and parses the text
	 * it returns; it runs on worker threads and leaves every exception to the caller.
	 */
	public List<Product> getData(int page,int pageSize) throws Exception {
		String path = this.getResources().getString(R.string.domain)+
				      "/api/ProductAPI/getProducts?page="+page+"&pageSize="+pageSize+"&catId="+catId;
	
        String jsonStr = Service.readParse(path);
        List<Product> proList = parseJSON(jsonStr);
        return proList;
	}
	
	/**
	 * Expects {"ok", "data": {"pageCount", "pagelist": [...]}}. A missing field throws, and the
	 * caller reports that and turns it into an empty page.
	 */
	private List<Product> parseJSON(String strResult) throws Exception {
        List<Product> newList = new ArrayList<Product>();
        JSONObject reply = new JSONObject(strResult);
        Boolean isOk = reply.getBoolean("ok");        
        if (isOk) {
            // Written here on the worker thread and read on the UI thread by ScrollListener.
            pageCount = reply.getJSONObject("data").getInt("pageCount");
            JSONArray jsonArray = reply.getJSONObject("data").getJSONArray("pagelist");
	            for (int i = 0; i < jsonArray.length(); i++) {
	            JSONObject jsonObject = jsonArray.getJSONObject(i);
	            Product pro = new Product();
	            pro.auctionId = jsonObject.getString("auctionId");
	            pro.title = jsonObject.getString("title");
	            pro.pictUrl = jsonObject.getString("pictUrl");
	            pro.shortLinkUrl = jsonObject.getString("shortLinkUrl");
	            pro.zkPrice = jsonObject.getString("zkPrice");
	            pro.zkRate = jsonObject.getString("zkRate");
	            pro.reservePrice = jsonObject.getString("reservePrice");
	            newList.add(pro);
            }
        }else{
        	// A reply that is not ok gives an empty page and pageCount 1, so once products are
        	// shown, reaching the end reports that no more products exist instead of asking again.
        	pageCount = 1;
        }
		return newList;
	}

	private class ItemAdapter extends BaseAdapter {

		/**
		 * One listener is shared by every row, so all rows use the same fade-in record.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		public int getCount() {
			return productList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;

			// Only new row views are inflated and given a ViewHolder, while recycled ones reuse
			// the holder from their tag; every field is then set again below because a recycled
			// view still shows its old product.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_product_list,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.product_pict = (ImageView) view
						.findViewById(R.id.product_pict);
				viewHolder.product_title = (TextView) view
						.findViewById(R.id.product_title);
				viewHolder.product_zkPrice = (TextView) view
						.findViewById(R.id.product_zkPrice);
				viewHolder.product_zkRate = (TextView) view
						.findViewById(R.id.product_zkRate);
				viewHolder.product_reservePrice = (TextView) view
						.findViewById(R.id.product_reservePrice);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
            
			// 商品信息
			viewHolder.product_title.setText(productList.get(position).title);
			viewHolder.product_zkPrice.setText(productList.get(position).zkPrice);
			viewHolder.product_zkRate.setText(productList.get(position).zkRate);
			viewHolder.product_reservePrice.setText(productList.get(position).reservePrice);
			// ORs in the strike-through flag and keeps the paint's other flags, so applying it
			// again to a recycled row changes nothing.
			viewHolder.product_reservePrice.getPaint().setFlags(viewHolder.product_reservePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			Point outSize = new Point();
			wm.getDefaultDisplay().getSize(outSize);
			//修改商品图片为等边宽的正方形
			ViewGroup.LayoutParams picParams = viewHolder.product_pict.getLayoutParams();
			// Each picture is a square of half the screen width less 5 px: a 1080 px screen gives
			// 535 and a 480 px screen gives 235.
			int iPicLen = outSize.x / 2 - 5;
			picParams.height = iPicLen;
			picParams.width = iPicLen;
			viewHolder.product_pict.setLayoutParams(picParams);
			
			//加载商品图片
			String imgurl = productList.get(position).pictUrl + (iPicLen<=300?"_250x250.jpg":"_400x400.jpg");
			imageLoader.displayImage(imgurl, viewHolder.product_pict,
					options, animateFirstListener);

			return view;
		}

		private class ViewHolder {
			public ImageView product_pict;
			public TextView product_title;
			public TextView product_zkPrice;
			public TextView product_zkRate;
			public TextView product_reservePrice;
		}

	}

	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading with a bitmap; the
	 * list is static, so after that the same URI shows without a fade in any row or adapter for
	 * the life of the process.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Holds one pagelist entry, with every field kept as the JSON string value (prices included)
	 * and shown as it is.
	 */
	private class Product {
		public String auctionId;
		public String title;
		public String pictUrl;
		public String shortLinkUrl;
		public String zkPrice;
		public String zkRate;
		public String reservePrice;
	}

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch productList and the adapter, which the worker threads leave alone.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// 加载商品
			case 100:
				// Appends rather than replaces, so each page extends the grid; msg.obj is the List
				// of Product built on the worker thread.
				productList.addAll((List<Product>) msg.obj);
				adapter.notifyDataSetChanged();
				// Reopens the gate even after an empty, failed page, so a later scroll asks for
				// that same page again.
				loadfinish=true;
				break;
			// 加载失败: getData threw, and message 100 follows with an empty page
			case 101:
				Toast.makeText(MainActivity.this, "加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}

	};

	//上滑加载商品
	private final class ScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			Log.i("MainActivity", "onScrollStateChanged(scrollState="
					+ scrollState + ")");
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			Log.i("MainActivity", "onScroll(firstVisibleItem="
					+ firstVisibleItem + ",visibleItemCount="
					+ visibleItemCount + ",totalItemCount=" + totalItemCount
					+ ")");
			// The end is reached when the last visible position is the last of totalItemCount.
			int lastItemid = gridView.getLastVisiblePosition();
			if ((lastItemid + 1) == totalItemCount) {
				// totalItemCount also counts the header row, so the loaded products are checked and
				// counted. An empty grid asks no more, as in the other lists: each failed page lays
				// the grid out again, which calls onScroll.
				if (productList.size() > 0) {
					// 计算当前页
					int currentpage = productList.size() % pageSize == 0 ? productList.size()
							/ pageSize
							: productList.size() / pageSize + 1;
					// Pages loaded is the list size divided by pageSize, rounded up: 40 products
					// give page 2 and ask for page 3, and 45 give page 3 and ask for page 4.
					final int nextpage = currentpage + 1;
					
					// When the gate is closed and pages remain, nothing happens here, and the next
					// onScroll after the reply may try again.
					if (nextpage <= pageCount && loadfinish == true) {
						// 标识加载完成之前，避免重复请求
						loadfinish = false;
						Toast.makeText(MainActivity.this, "正在加载商品...", Toast.LENGTH_SHORT).show();
						// 处理数据，加载商品
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<Product> result = new ArrayList<Product>();
								try{
									result = getData(nextpage, pageSize);
								}catch(Exception ex){
									mHandler.sendEmptyMessage(101);
								}
								// 发布消息到UI主线程，加载商品
								mHandler.sendMessage(mHandler.obtainMessage(100, result));
							}
						}).start();
					} else if(nextpage > pageCount){
						//没有数据时
						Toast.makeText(MainActivity.this, "没有最新的商品了", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	//退出
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is not called for the back key, so only exit() decides what back does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		// With the sliding menu open, back does nothing here.
		if (!menu.isMenuShowing()) {
			// Only on the default category does a first press just show a hint; a second press
			// after that hint within 1000 ms, or any press on another category, goes home and
			// kills the process.
			if ((System.currentTimeMillis() - exitTime) > 1000 && catName.equals(getString(R.string.productlist_title))) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",1000)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				Intent intent = new Intent(Intent.ACTION_MAIN);  
				intent.addCategory(Intent.CATEGORY_HOME);  
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);  
				// Killing the process ends every activity and thread of the app at once, not just
				// this screen.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
	
	
	private void initLeftMenu() {
		Fragment leftMenu = new MenuLeftFragment();

		// The behind view must be set first because it holds id_left_menu_frame, the container the
		// fragment is placed into.
		setBehindContentView(R.layout.left_menu_frame);//菜单布局
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.id_left_menu_frame, leftMenu).commit();

		// Kept in the menu field for exit() and the menu handlers below, so this method must run
		// before them.
		menu = getSlidingMenu();//滑动菜单
		menu.setMode(SlidingMenu.LEFT);//左   
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);//全屏触摸   
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);//菜单偏移量
		menu.setFadeDegree(0.35f);
		menu.setShadowDrawable(R.drawable.shadow);//阴影               
	}
	
    public void showLeftMenu(View v){
    	getSlidingMenu().showMenu();
    }
	
    //左菜单商品列表查询
    public void ShowProductList(View v){
    	TextView tv = (TextView)v;
    	Intent intent = new Intent();   
        intent.setClass(MainActivity.this, ProductListActivity.class);    
        // The TextView's tag must be set and must read as a decimal integer, otherwise this line
        // throws.
        int cid = Integer.parseInt(tv.getTag().toString());
        String cName = tv.getText().toString();
        intent.putExtra("catId", cid);
        intent.putExtra("catName", cName);
        // Closes the menu before the new screen starts, and the click is also reported below as an
        // analytics event carrying the same id and name.
        menu.showContent();
        
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("catId", cid+"");
        map.put("catName", cName);
        MobclickAgent.onEvent( v.getContext(), "点击分类", map);
    	startActivity(intent);
    }
    
    //左菜单特卖查询
    public void ShowTemai(View v){ 	
    	Intent intent = new Intent();   
        intent.setClass(MainActivity.this, TemaiActivity.class);    
        startActivity(intent);
        menu.showContent();
        // Called right after startActivity so that this transition applies to the screen just
        // started.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    //左菜单头条查询
    public void ShowToutiao(View v){
    	Intent intent = new Intent();   
        intent.setClass(MainActivity.this, ToutiaoActivity.class);    
        startActivity(intent);
        menu.showContent();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    @Override
	public void onResume() {
	    super.onResume();
	    // Paired with the call in onPause so the analytics agent sees when this screen is shown
	    // and hidden.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
    
}
