/*
 * Shows a paged grid of products for one category, fetched as JSON from the server on background
 * threads, with a left sliding menu for moving to other categories and screens. onCreate reads the
 * category from the intent, prepares the image loader, grid and menu, then starts a thread that
 * fetches page 1. getData builds the request URL and hands the reply to parseJSON, which also
 * updates pageCount. Each fetch thread posts its page to mHandler, which appends it to productList
 * on the UI thread and sets loadfinish. ScrollListener fetches the next page only while loadfinish
 * is true, so one fetch runs at a time.
 */
package com.talrevel.www;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class ProductListActivity extends SlidingFragmentActivity {

	/**
	 * Process-wide singleton; it must be initialised (done in onCreate) before any displayImage
	 * call in getView.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private GridView gridView;
	private ItemAdapter adapter;

	private SlidingMenu menu; // 侧滑菜单实例

	/**
	 * Backing list for the grid; it is appended only inside mHandler, so the adapter always reads
	 * it on the UI thread.
	 */
	private List<Product> productList = new ArrayList<Product>();
	/**
	 * Sent as the request page size and also used in onScroll to turn the item count back into a
	 * page number, so it must match how many items the server returns per full page.
	 */
	private int pageSize = 20;
	/**
	 * Upper bound for paging; parseJSON overwrites it with the server's pageCount, or with 1 when
	 * the reply is not ok.
	 */
	private int pageCount = 10;
	/**
	 * Starts false, so a scroll before the first page arrives cannot start a second fetch; message
	 * 100 sets it true.
	 */
	private boolean loadfinish = false;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint, used by exit for the
	 * double-press check.
	 */
	private long exitTime = 0;
    private String catName;
    /**
     * Category sent with every request; 1 when the activity is opened without a category in its
     * intent.
     */
    private int catId = 1;

	/**
	 * Built during construction on the main thread, so handleMessage runs on the UI thread even
	 * though the fetch threads send the messages.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 被分配的消息ID
			case 100:
				// 获取message中的对象
				List<Product> returnPageProductList = (List<Product>) msg.obj;
				productList.addAll(returnPageProductList);
				adapter.notifyDataSetChanged();
				loadfinish = true;
				break;
			// getData threw; message 100 follows with an empty page
			case 101:
				Toast.makeText(ProductListActivity.this, "加载失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_list);
        
        catName = getString(R.string.productlist_title);
        
        Intent intent = getIntent();
        // Extras are applied only when catName is present; if catName is given without catId, the
        // id falls back to 2.
        if (intent!=null && intent.getStringExtra("catName")!=null) {
        	catId = intent.getIntExtra("catId", 2);
            catName = intent.getStringExtra("catName");
        }
        
        TextView catNameTextView = (TextView) findViewById(R.id.productlist_title);
        catNameTextView.setText(catName);

		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_stub).cacheInMemory(true)
				.cacheOnDisk(true).build();

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnScrollListener(new ScrollListener());
		adapter = new ItemAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openItemLink(position);
			}
		});		
		
		initLeftMenu();
		Toast.makeText(this, "正在加载商品...", Toast.LENGTH_SHORT).show();
		// The network fetch runs off the UI thread; only mHandler touches productList and the
		// adapter.
		new Thread(new Runnable() {
			public void run() {
				List<Product> result = new ArrayList<Product>();
				try {
					result = getData(1, pageSize);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(101);
				}
				// An exception is reported, and the empty list is still sent, so the handler
				// always runs and loadfinish is always restored.
				mHandler.sendMessage(mHandler.obtainMessage(100, result));

			}
		}).start();
	}

	/**
	 * Lets the grid read productList directly; the item count tracks the list, so the grid grows
	 * after each notifyDataSetChanged.
	 */
	private class ItemAdapter extends BaseAdapter {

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

		private class ViewHolder {
			public TextView product_title;
			public TextView product_zkPrice;
			public TextView product_zkRate;
			public TextView product_reservePrice;
			public ImageView product_pict;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			// A new cell is inflated and its views are cached in a ViewHolder tag; recycled cells
			// reuse the tag and skip findViewById.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_product_list,
						parent, false);
				holder = new ViewHolder();
				holder.product_pict = (ImageView) view
						.findViewById(R.id.product_pict);
				holder.product_title = (TextView) view
						.findViewById(R.id.product_title);
				holder.product_zkPrice = (TextView) view
						.findViewById(R.id.product_zkPrice);
				holder.product_zkRate = (TextView) view
						.findViewById(R.id.product_zkRate);
				holder.product_reservePrice = (TextView) view
						.findViewById(R.id.product_reservePrice);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.product_title.setText(productList.get(position).title);
			holder.product_zkPrice.setText(productList.get(position).zkPrice);
			holder.product_zkRate.setText(productList.get(position).zkRate);
			holder.product_reservePrice
					.setText(productList.get(position).reservePrice);
			// Strike-through is added to the paint's other flags, anti-aliasing among them.
			holder.product_reservePrice.getPaint().setFlags(
					holder.product_reservePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			// Each cell's image is square and about half the screen width, so the grid shows two
			// columns' worth of images.
			WindowManager wm = getWindowManager();
			Point point = new Point();
			wm.getDefaultDisplay().getSize(point);

			// 图片宽高取屏幕宽度的一半
			ViewGroup.LayoutParams lp = holder.product_pict.getLayoutParams();
			// For example, a 720-pixel-wide screen gives 720/2-5 = 355, which selects the 400x400
			// image; a 480-pixel screen gives 235 and the 250x250 one.
			int imgWidth = point.x / 2 - 5;
			lp.height = imgWidth;
			lp.width = imgWidth;
			holder.product_pict.setLayoutParams(lp);
            
			String imgurl = productList.get(position).pictUrl;
			// The size suffix is appended to the server's pictUrl, so the base URL is expected to
			// take it directly.
			imgurl+=imgWidth<=300?"_250x250.jpg":"_400x400.jpg";
			imageLoader.displayImage(imgurl, holder.product_pict,
					options, animateFirstListener);
			return view;
		}

		/**
		 * One listener per adapter; its fade-in bookkeeping is the static list in
		 * AnimateFirstDisplayListener.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	}

	/**
	 * Fades an image in only the first time its URI finishes loading; later loads of the same URI,
	 * such as recycled cells scrolling back, show it without animation. The static list is shared
	 * by all instances and keeps each distinct URI for the life of the process.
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

	private void openItemLink(int position) {
		// The product's short link opens in whatever app handles ACTION_VIEW for that URI, usually
		// a browser.
		Uri uri = Uri.parse(productList.get(position).shortLinkUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * 获取数据
	 */
	public List<Product> getData(int page, int pageSize)
			throws Exception {
		// With page 2, pageSize 20 and catId 3 the path ends in
		// "/api/ProductAPI/getProducts?page=2&pageSize=20&catId=3". Any exception from the read or
		// parse reaches the calling thread, which sends message 101.
		String path = getResources()
				.getString(R.string.domain) + "/api/ProductAPI/getProducts?page="
				+ page + "&pageSize=" + pageSize + "&catId="+catId;
		String json = Service.readParse(path);
		List<Product> data = parseJSON(json);
		return data;
	}

	/**
	 * Expects {"ok": bool, "data": {"pageCount": n, "pagelist": [ ... ]}}. When ok is false it
	 * returns an empty list and sets pageCount to 1, which stops further paging because the next
	 * page is always at least 2. A missing key throws JSONException.
	 */
	private List<Product> parseJSON(String json) throws Exception {

		List<Product> list = new ArrayList<Product>();
		JSONObject jsonObject = new JSONObject(json);
		Boolean ok = jsonObject.getBoolean("ok");
		if (!ok) {
			pageCount = 1;
		} else {
			pageCount = jsonObject.getJSONObject("data").getInt("pageCount");
			JSONArray proJsonArray = jsonObject.getJSONObject("data")
					.getJSONArray("pagelist");
			for (int i = 0; i < proJsonArray.length(); i++) {
				JSONObject jsonProduct = proJsonArray.getJSONObject(i);
				Product product = new Product();
				product.auctionId = jsonProduct.getString("auctionId");
				product.title = jsonProduct.getString("title");
				product.pictUrl = jsonProduct.getString("pictUrl");
				product.shortLinkUrl = jsonProduct.getString("shortLinkUrl");
				product.zkPrice = jsonProduct.getString("zkPrice");
				product.zkRate = jsonProduct.getString("zkRate");
				product.reservePrice = jsonProduct.getString("reservePrice");
				list.add(product);
			}
		}

		return list;
	}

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
	 * Loads the next page when the grid is scrolled to its last item.
	 */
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
					+ firstVisibleItem + ",visibleItemCount=" + visibleItemCount
					+ ",totalItemCount=" + totalItemCount + ")");
			int lastItemid = gridView.getLastVisiblePosition();
			// 滚动到最后一项时加载下一页
			if ((lastItemid + 1) == totalItemCount) {
				if (totalItemCount > 0) {
					int currentpage = 0;
					// The page number is rounded up: 40 items give page 2 and nextpage 3, while 45
					// items give page 3 and nextpage 4.
					if (totalItemCount % pageSize == 0) {
						currentpage = totalItemCount / pageSize;
					} else {
						currentpage = totalItemCount / pageSize + 1;
					}
					final int nextpage = currentpage + 1;
					if (nextpage <= pageCount && loadfinish) {
						// Cleared before the thread starts, because onScroll fires repeatedly
						// while the last item stays visible and would otherwise start duplicate
						// fetches.
						loadfinish = false;
						Toast.makeText(ProductListActivity.this, "正在加载商品...",
								Toast.LENGTH_SHORT).show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<Product> result = new ArrayList<Product>();
								try {
									result = getData(nextpage, pageSize);
								} catch (Exception e) {
									mHandler.sendEmptyMessage(101);
								}
								mHandler.sendMessage(mHandler.obtainMessage(
										100, result));
							}
						}).start();
					} else if (nextpage > pageCount) {
						Toast.makeText(ProductListActivity.this, "没有最新的商品了",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		}
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean returnvalue = false;
		switch (keycode) {
		// Back goes only to exit and super is not called, so the default back handling does not
		// run.
		case KeyEvent.KEYCODE_BACK:
			exit();
			break;
		default:
			returnvalue = super.onKeyDown(keycode, event);
			break;
		}
		return returnvalue;
	}

	public void exit() {
		// While the sliding menu is open, back does nothing here.
		if (!menu.isMenuShowing()) {

			// The press-again hint appears only on the default-titled screen. There, a second
			// press within 1000 ms quits, and since exitTime starts at 0 the first press always
			// shows the hint. On any screen opened for another category, the first press finishes
			// the activity and ends the process.
			if (System.currentTimeMillis() - exitTime > 1000
					&& getString(R.string.productlist_title).equals(catName)) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						1000).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
		}
	}

	/**
	 * Must run after setContentView and before any back press or menu click, since exit and the
	 * Show methods use the menu field set here. The menu fragment is placed into the frame
	 * supplied by setBehindContentView.
	 */
	private void initLeftMenu() {
		Fragment mFrag = new MenuLeftFragment();

		// 设置左侧滑动菜单
		setBehindContentView(R.layout.left_menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.id_left_menu_frame, mFrag).commit();

		// 实例化滑动菜单对象
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);// 设置是左滑还是右滑，还是左右都可以滑，我这里只是左滑
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);// 设置要使菜单滑动，触碰的范围
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);// 淡入淡出
		menu.setShadowDrawable(R.drawable.shadow);
	}
	
	public void showLeftMenu(View v) {
		getSlidingMenu().showMenu();
	}

	/**
	 * Reads the category id from the tapped TextView's tag, which must parse as an int or
	 * Integer.parseInt throws, and the name from its text. It opens a new instance of this
	 * activity, which reads both extras in onCreate, and logs them as an analytics event.
	 */
	public void ShowProductList(View v) {
		TextView txtView = (TextView) v;
		Intent intent = new Intent();
		intent.setClass(this, ProductListActivity.class);
		int cid = Integer.parseInt(txtView.getTag().toString());
		String cName = txtView.getText().toString();
		intent.putExtra("catId", cid);
		intent.putExtra("catName", cName);
		menu.showContent();
		
		HashMap<String, String> map = new HashMap<String, String>();  
		map.put("catId", cid+"");  
		map.put("catName", cName);
		MobclickAgent.onEvent(v.getContext(), "点击分类", map);
		
		startActivity(intent);
	}

	/**
	 * Opens the special-offers screen; overridePendingTransition must follow startActivity to
	 * apply the slide animation.
	 */
	public void ShowTemai(View v) {
		Intent intent = new Intent();
		intent.setClass(this, TemaiActivity.class);
		startActivity(intent);
		menu.showContent();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void ShowToutiao(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ToutiaoActivity.class);
		startActivity(intent);
		menu.showContent();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
    
    @Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library can time each session of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
