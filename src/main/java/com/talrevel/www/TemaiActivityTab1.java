/*
 * Shows a scrolling grid of products fetched page by page from the getTemaiProducts API with pt 1,
 * and opens a product's tkUrl when its cell is tapped. onCreate starts a worker thread for page 1,
 * where getData builds the request URL and parseJSON turns the reply into TemaiProduct objects
 * while updating pageCount. Each worker posts its result to mHandler, which runs on the UI thread,
 * appends it to productList and refreshes ItemAdapter. ScrollListener requests the next page once
 * the last item is visible, and loadfinish keeps at most one request in flight.
 */
package com.talrevel.www;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.talrevel.www.adapter.TemaiProduct;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemaiActivityTab1 extends Activity {
	/**
	 * ImageLoader singleton; onCreate must init it before getView asks it to display a picture.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ItemAdapter adapter;
	private GridView gridView;
	private DisplayImageOptions options;
	/**
	 * Backs the grid and is appended only in mHandler on the UI thread, so grid positions are
	 * indexes into this list for ItemAdapter and openItemLink.
	 */
	private List<TemaiProduct> productList = new ArrayList<TemaiProduct>();
	/**
	 * Items asked for per request; onScroll also divides the item count by it to find the current
	 * page, so both uses must agree.
	 */
	private int pageSize = 20;
	/**
	 * Last page the server offers; 10 only until parseJSON replaces it with the reply's pageCount,
	 * or with 1 when ok is false.
	 */
	private int pageCount = 10;
	/**
	 * Stays false while a request is in flight, the first one from onCreate included, so onScroll
	 * starts no other; mHandler sets it true when a page arrives.
	 */
	private boolean loadfinish = false;
	/**
	 * Sent unchanged as the pt query parameter of every request.
	 */
	private int pt = 1;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_temai_tab);
		
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		// The same stub drawable shows while loading, for an empty URL and on failure; memory and
		// disk caching avoid refetching pictures of cells scrolled back into view.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_stub).cacheInMemory(true)
				.cacheOnDisk(true).build();

		gridView = (GridView) findViewById(R.id.temaigridview);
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
		
		// Page 1 is fetched off the UI thread and reaches productList only through mHandler, so
		// this thread never touches the list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<TemaiProduct> result = new ArrayList<TemaiProduct>();
				try {
					result = getData(1, pageSize);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(101);
				}
				// result stays an empty list when the fetch or parse throws, which is reported, and
				// message 100 is always sent, so the handler still sets loadfinish back to true.
				mHandler.sendMessage(mHandler.obtainMessage(100, result));
			}
		}).start();
	}
	
	/**
	 * position comes straight from the grid and indexes productList, because ItemAdapter maps
	 * positions one to one.
	 */
	private void openItemLink(int position) {		
		Uri uri = Uri.parse(productList.get(position).tkUrl);
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    startActivity(intent);
	}
	
	/**
	 * Built as a field while the activity is constructed on the main thread, so handleMessage runs
	 * there and may touch views and productList. Message 100 carries a page to append; 101 only
	 * reports a failure.
	 */
	Handler mHandler = new Handler() {		
		@SuppressWarnings("unchecked")
		@Override		
        public void handleMessage(Message msg) {		
            switch (msg.what) {			
            case 100:	
            	// Pages accumulate in arrival order; an empty page adds nothing but still
            	// re-enables loading below.
            	productList.addAll((List<TemaiProduct>) msg.obj);
            	adapter.notifyDataSetChanged();
            	loadfinish = true;
                break;			
            case 101:
            	// getData threw; message 100 follows with an empty page
            	Toast.makeText(TemaiActivityTab1.this, "加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }		
        }	
	};

	/**
	 * Runs on a worker thread and throws on any fetch or parse failure. Example: page 3 with
	 * pageSize 20 requests the domain string plus
	 * "/api/ProductAPI/getTemaiProducts?page=3&pageSize=20&pt=1".
	 */
	public List<TemaiProduct> getData(int page, int pageSize) throws Exception {
		String path = getResources().getString(R.string.domain) + "/api/ProductAPI/getTemaiProducts?page=" + page + "&pageSize=" + pageSize + "&pt=" + pt;
	 	String json = Service.readParse(path);
	 	List<TemaiProduct> data = parseJSON(json);
    	return data;
	}
	
	/**
	 * Reads ok, then data.pageCount and data.pagelist; non-JSON text or any missing key throws,
	 * which discards the whole page. pageCount is written here on the worker thread and read by
	 * onScroll on the UI thread.
	 */
	private List<TemaiProduct> parseJSON(String json) throws Exception{
        List<TemaiProduct> list = new ArrayList<TemaiProduct>();
        TemaiProduct product;
            JSONObject jsonObject = new JSONObject(json);
            // With pageCount 1, every later nextpage, which is at least 2, exceeds it, so onScroll
            // reports no more products rather than asking again.
            if (jsonObject.getBoolean("ok") == false) {
            	pageCount = 1;
            }        	
            else{
            	pageCount = jsonObject.getJSONObject("data").getInt("pageCount");
	            JSONArray proJsonArray = jsonObject.getJSONObject("data")
	            		.getJSONArray("pagelist");
	            for (int i = 0; i < proJsonArray.length(); i++) {
	                JSONObject jsonProduct = proJsonArray.getJSONObject(i);
	                product = new TemaiProduct();
	                product.itemId = jsonProduct.getString("itemId");
	                product.title = jsonProduct.getString("title");
	                // Always prefixed with http:, whatever the server sends; getView appends a
	                // size suffix to this value.
	                product.pictUrl = "http:" + jsonProduct.getString("pictUrl");
	                product.tkUrl = jsonProduct.getString("tkUrl");
	                product.zkPrice = jsonProduct.getString("zkPrice");
	                product.reservePrice = jsonProduct.getString("reservePrice");
	                product.postfree = jsonProduct.getString("postfree");
	                product.showZkPrice = jsonProduct.getString("showZkPrice");
	                product.tmall = jsonProduct.getString("tmall");
	                list.add(product);
	            }
            }
        return list;
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	/**
	 * Fades a picture in only the first time its URI finishes loading. The static list is shared
	 * by every instance of this class for the life of the process, so a URI shown again, even
	 * after reopening the screen, appears without animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
	 * getCount tracks productList, so the notifyDataSetChanged call in mHandler is enough to show
	 * each new page.
	 */
	private class ItemAdapter extends BaseAdapter {
		class ViewHolder {
			public TextView product_title;
			public TextView product_zkPrice;
			public TextView product_reservePrice;
			public TextView product_postfree;
			public ImageView product_pict;
		}
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		@Override
		public int getCount() {
			return productList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the product; lookups go through productList by
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// Child views are found only for a freshly inflated cell; a recycled cell reuses the
			// ViewHolder in its tag, so everything below must be reset for the new position.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_temai, parent, false);
				holder = new ViewHolder();
				holder.product_pict = (ImageView) view.findViewById(R.id.product_pict);
				holder.product_title = (TextView) view.findViewById(R.id.product_title);
				holder.product_zkPrice = (TextView) view.findViewById(R.id.product_zkPrice);
				holder.product_reservePrice = (TextView) view.findViewById(R.id.product_reservePrice);
				holder.product_postfree = (TextView) view.findViewById(R.id.product_postfree);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			holder.product_title.setText(productList.get(position).title);
			holder.product_zkPrice.setText(productList.get(position).zkPrice);
			holder.product_reservePrice.setText(productList.get(position).reservePrice);
			// OR-ing the flag leaves it unchanged on recycled cells, so the reserve price always
			// shows struck through.
			holder.product_reservePrice.getPaint().setFlags(holder.product_reservePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			// Only the exact string False hides the field; null, "false" or any other value shows
			// it. The explicit VISIBLE undoes a GONE left by a recycled cell.
			if ("False".equals(productList.get(position).showZkPrice)){
				holder.product_zkPrice.setVisibility(View.GONE);
			} else {
				holder.product_zkPrice.setVisibility(View.VISIBLE);
			}
			if ("False".equals(productList.get(position).postfree)){
				holder.product_postfree.setVisibility(View.GONE);
			} else {
				holder.product_postfree.setVisibility(View.VISIBLE);
			}
			WindowManager wm = getWindowManager();
			Point point = new Point();
			wm.getDefaultDisplay().getSize(point);			
			ViewGroup.LayoutParams mLayoutParams = holder.product_pict.getLayoutParams();
			// Square at half the screen width minus 5 pixels: a 1080-pixel-wide screen gives
			// 535x535.
			mLayoutParams.height = point.x/2 - 5;
			mLayoutParams.width = point.x/2 - 5;
			holder.product_pict.setLayoutParams(mLayoutParams);

			// 图片宽度不超过300时加载250x250的缩略图，否则加载400x400
			String imgurl = productList.get(position).pictUrl + ((point.x/2 - 5) <= 300 ? "_250x250.jpg" : "_400x400.jpg");
			imageLoader.displayImage(imgurl, holder.product_pict, options, animateFirstListener);
			return view;
		}
	}
	
	private final class ScrollListener implements AbsListView.OnScrollListener {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 到底自动加载下一页
			int lastItemid = gridView.getLastVisiblePosition();
			// True once the last adapter item is on screen. On an empty grid the last visible
			// position is -1, making this 0 == 0, hence the totalItemCount check.
			if ((lastItemid + 1) == totalItemCount) {
				if (totalItemCount > 0) {
					int currentpage;
					// Rounds totalItemCount / pageSize up: 40 items give page 2 and nextpage 3; 45
					// items give page 3 and nextpage 4.
					if (totalItemCount % pageSize == 0) {
						currentpage = totalItemCount / pageSize;					
					} else{
						currentpage = (totalItemCount / pageSize) + 1;
					}					
					final int nextpage = currentpage + 1;
					// loadfinish is cleared on the UI thread before the worker starts, so further
					// onScroll calls start nothing. While a load runs with pages left, nothing
					// happens; the toast appears only past pageCount.
					if (nextpage <= pageCount && loadfinish){
						loadfinish = false;
						Toast.makeText(TemaiActivityTab1.this, "正在加载商品...",
								Toast.LENGTH_SHORT).show();
						// A failure sends 101 and then 100 with an empty list, which restores
						// loadfinish.
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<TemaiProduct> result = new ArrayList<TemaiProduct>();
								try {
									result = getData(nextpage, pageSize);
								} catch (Exception e) {
									mHandler.sendEmptyMessage(101);
								}
								mHandler.sendMessage(mHandler.obtainMessage(100, result));
							}
						}).start();
					}
					else
						if(nextpage > pageCount)
							Toast.makeText(TemaiActivityTab1.this, "没有最新的商品了",
								Toast.LENGTH_SHORT).show();		
				}
			}
		}
	}
	
}
