/*
 * Shows a grid of sale products fetched page by page from a JSON endpoint, and opens a product's
 * link when its cell is tapped. onCreate starts a worker thread for page 1. Each fetch thread
 * posts its result to mHandler as message 100, which appends it to productList, refreshes
 * ItemAdapter and sets loadfinish. ScrollListener starts the next fetch when the last cell comes
 * into view, but only while loadfinish is true and the next page is within pageCount, which
 * parseJSON updates from each response. Because loadfinish is cleared before a fetch starts and
 * set again only by message 100, just one fetch runs at a time.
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

public class TemaiActivityTab3 extends Activity {
    /**
     * Process-wide loader singleton. It is initialised in onCreate before the adapter can call
     * displayImage.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private ItemAdapter adapter;
    private DisplayImageOptions options;
    /**
     * Grows only by appends on the main thread in mHandler. The adapter's count and the click
     * positions both index into this list.
     */
    private List<TemaiProduct> productList = new ArrayList<TemaiProduct>();
    /**
     * Rows requested per page. ScrollListener also uses it to work out which page the loaded item
     * count has reached.
     */
    private int pageSize = 20;
    /**
     * Starts at 10 until the first response arrives. parseJSON then overwrites it from a worker
     * thread with the server's page count, or with 1 when the response has ok=false.
     */
    private int pageCount = 10;
    private GridView gridView;
    /**
     * Starts false, so scroll paging cannot begin before page 1 has been delivered.
     */
    private boolean loadfinish = false;
    /**
     * Sent as the pt query parameter of every fetch.
     */
    private int pt = 3;//特卖类型

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_temai_tab);
        // Must run before any getView, because every cell calls imageLoader.displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // The stub drawable covers the loading, empty-URI and failure cases. Memory and disk
        // caching let cells that are scrolled back into view reuse the bitmaps.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_stub)
                .showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        gridView = (GridView) findViewById(R.id.temaigridview);
        // This listener drives all loading after page 1.
        gridView.setOnScrollListener(new ScrollListener());
        adapter = new ItemAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItemLink(position);
            }
        });

        // The network call runs off the main thread. A failure is reported and becomes an empty
        // list, and message 100 is still sent so loadfinish is set back to true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<TemaiProduct> result = new ArrayList<TemaiProduct>();
                try {
                    result = getData(1, pageSize);
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(101);
                }
                //刷新界面
                mHandler.sendMessage(mHandler.obtainMessage(100, result));
            }
        }).start();
    }

    /**
     * Grid positions equal productList indices, because the adapter reports productList.size() and
     * binds cell i to element i.
     */
    private void openItemLink(int position) {
        Uri uri = Uri.parse(productList.get(position).tkUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


    /**
     * Created in a field initialiser on the main thread, so it handles messages on the main
     * looper. List and adapter changes made from worker threads therefore happen on the UI thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // msg.obj is the List<TemaiProduct> built by a fetch thread. It may be empty
                    // after a failure, which leaves the grid unchanged.
                    productList.addAll((List<TemaiProduct>) msg.obj);
                    adapter.notifyDataSetChanged();//刷新GridView显示
                    // Re-enables ScrollListener to request the next page.
                    loadfinish = true;
                    break;
                case 101:
                    // getData threw; message 100 follows with an empty page
                    Toast.makeText(TemaiActivityTab3.this, "加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Runs on a worker thread. For page 2 the query becomes page=2&pageSize=20&pt=3 after the
     * domain resource. Any exception from reading or parsing goes to the caller, which posts
     * message 101.
     */
    public List<TemaiProduct> getData(int page, int pageSize) throws Exception {
        String path = getResources().getString(R.string.domain) + "/api/ProductAPI/getTemaiProducts?page=" + page + "&pageSize=" + pageSize + "&pt=" + pt;
        String json = Service.readParse(path);
        List<TemaiProduct> data = parseJSON(json);
        return data;
    }

    /**
     * Expects {"ok":..., "data":{"pageCount":..., "pagelist":[...]}}. With ok=false it returns an
     * empty list and sets pageCount to 1, which stops further paging. A missing key makes
     * getString or getJSONObject throw, and that discards the whole page.
     */
    private List<TemaiProduct> parseJSON(String json) throws Exception {
        List<TemaiProduct> list = new ArrayList<TemaiProduct>();
        JSONObject jsonObject = new JSONObject(json);
        if (!jsonObject.getBoolean("ok")) {
            pageCount = 1; //无数据，设置最后null页
        } else {
            pageCount = jsonObject.getJSONObject("data").getInt("pageCount"); //获取该分类总页数
            JSONArray proJsonArray = jsonObject.getJSONObject("data").getJSONArray("pagelist");
            for (int i = 0; i < proJsonArray.length(); i++) {
                JSONObject jsonProduct = proJsonArray.getJSONObject(i);
                TemaiProduct product = new TemaiProduct();
                product.itemId = jsonProduct.getString("itemId");
                product.title = jsonProduct.getString("title");
                // The picture URL arrives without a scheme, so "http:" is prefixed here. getView
                // later appends a size suffix to it.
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

    private class ItemAdapter extends BaseAdapter {

        /**
         * Each adapter has its own listener object, but the URI list it checks is static and
         * shared.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public int getCount() {
            return productList.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the product.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
            // We only inflate a new View when the convertView supplied by GridView is null.
            if (convertView == null) {
                // Passing parent with attachToRoot false gives the cell GridView layout params
                // without adding it to the grid.
                convertView = getLayoutInflater().inflate(R.layout.item_temai, parent, false);
                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.product_pict = (ImageView) convertView.findViewById(R.id.product_pict);
                holder.product_title = (TextView) convertView.findViewById(R.id.product_title);
                holder.product_zkPrice = (TextView) convertView.findViewById(R.id.product_zkPrice);
                holder.product_reservePrice = (TextView) convertView.findViewById(R.id.product_reservePrice);
                holder.product_postfree = (TextView) convertView.findViewById(R.id.product_postfree);
                convertView.setTag(holder);
            } else {           // Get the ViewHolder back to get fast access to the TextView and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            holder.product_title.setText(productList.get(position).title);
            holder.product_zkPrice.setText(productList.get(position).zkPrice);
            holder.product_reservePrice.setText(productList.get(position).reservePrice);
            // The strike-through flag is OR'd into the existing flags, so setting it again on a
            // recycled cell changes nothing.
            holder.product_reservePrice.getPaint().setFlags(holder.product_reservePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //添加删除线
            // Only the exact string "False" hides the view; any other value, including "false",
            // shows it. Both branches set visibility because a recycled cell may still carry the
            // previous row's state.
            if ("False".equals(productList.get(position).showZkPrice))
                holder.product_zkPrice.setVisibility(View.GONE);
            else
                holder.product_zkPrice.setVisibility(View.VISIBLE);
            if ("False".equals(productList.get(position).postfree))
                holder.product_postfree.setVisibility(View.GONE);
            else
                holder.product_postfree.setVisibility(View.VISIBLE);

            WindowManager wm = getWindowManager();
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            ViewGroup.LayoutParams lp = holder.product_pict.getLayoutParams();
            // Each picture is a square of half the screen width minus 5 px. A 1080 px screen gives
            // 535 px, and a 480 px screen gives 235 px.
            int imgWidth = point.x / 2 - 5;
            lp.height = imgWidth; //加了消除差值，不用无间隔
            lp.width = imgWidth;
            holder.product_pict.setLayoutParams(lp);
            // 535 is over 300, so it loads the "_400x400.jpg" variant. 235 loads "_250x250.jpg".
            String imgurl = productList.get(position).pictUrl + (imgWidth <= 300 ? "_250x250.jpg" : "_400x400.jpg");
            imageLoader.displayImage(imgurl, holder.product_pict, options, animateFirstListener);
            return convertView;
        }

        private class ViewHolder {
            public ImageView product_pict;
            public TextView product_title;
            public TextView product_zkPrice;
            public TextView product_reservePrice;
            public TextView product_postfree;
        }
    }


    private final class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             final int totalItemCount) {

            // The position is zero-based, so adding 1 equals totalItemCount only when the last
            // item is visible.
            int lastItemid = gridView.getLastVisiblePosition(); //屏幕最后显示的Item位置
            if ((lastItemid + 1 == totalItemCount) && (totalItemCount > 0)) {
                // Rounds up. 40 items give page 2 and a next page of 3. 45 items, after a short
                // page, give 3 and a next page of 4.
                int currentpage = totalItemCount % pageSize == 0 ? (totalItemCount / pageSize) : (totalItemCount / pageSize + 1);
                final int nextpage = currentpage + 1;

                // onScroll fires repeatedly while the bottom is in view. The loadfinish check plus
                // clearing it here prevents duplicate fetches for the same page.
                if (nextpage <= pageCount && loadfinish == true) {
                    loadfinish = false;
                    Toast.makeText(TemaiActivityTab3.this, "正在加载商品...", Toast.LENGTH_SHORT).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<TemaiProduct> result = new ArrayList<TemaiProduct>();
                            try {
                                result = getData(nextpage, pageSize);
                            } catch (Exception e) {
                                mHandler.sendEmptyMessage(101);
                            }
                            //刷新界面
                            mHandler.sendMessage(mHandler.obtainMessage(100, result));
                        }
                    }).start();
                } else {
                    // The end-of-list toast appears only past the last page, not while a fetch is
                    // still running.
                    if (nextpage > pageCount)
                        Toast.makeText(TemaiActivityTab3.this, "没有最新的商品了", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Fades in each image URI the first time it is shown in the process. Later displays of the
     * same URI, such as from cache on recycled cells, appear without animation. The list is
     * synchronized because the loader calls back into this listener.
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
     * Umeng measures time on screen from paired onResume and onPause calls.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       //统计时长
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
