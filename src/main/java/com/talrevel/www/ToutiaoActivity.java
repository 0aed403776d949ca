/*
 * Shows a scrolling list of promoted items, each with a banner image, title and end date, fetched
 * page by page from a JSON endpoint, inside an activity with a left sliding menu. onCreate builds
 * the list, sets up the menu and starts a worker thread for page 1. Fetch threads post results to
 * mHandler, which appends them to productList and sets loadfinish. ScrollListener requests further
 * pages when the last row is visible, while no fetch is pending and the next page is within
 * pageCount. The public methods that take a View switch screens from the menu: they open a
 * category list, open the sale screen, or just close the menu.
 */
package com.talrevel.www;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.www.adapter.ToutiaoProduct;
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

public class ToutiaoActivity extends SlidingFragmentActivity {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private ItemAdapter adapter;
    private DisplayImageOptions options;
    /**
     * Appended only on the main thread by mHandler. Row positions index it directly.
     */
    private List<ToutiaoProduct> productList = new ArrayList<ToutiaoProduct>();
    private int pageSize = 20;
    /**
     * Replaced by parseJSON from a worker thread with the server's count, or with 1 when ok=false.
     */
    private int pageCount = 10;
    private ListView listView;
    /**
     * False while a fetch is outstanding, including the initial one, which blocks scroll paging
     * until page 1 arrives.
     */
    private boolean loadfinish = false;
    /**
     * Assigned in initLeftMenu. ShowProductList and ShowToutiao depend on that having run.
     */
    private SlidingMenu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_toutiao);
        // Initialised before any row can call displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // A blank placeholder is shown while loading, for an empty URI and on failure. Caching in
        // memory and on disk avoids refetching banners when rows are recycled.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.blank_720)
                .showImageForEmptyUri(R.drawable.blank_720)
                .showImageOnFail(R.drawable.blank_720)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        listView = (ListView) findViewById(R.id.toutiaoListView);
        listView.setOnScrollListener(new ScrollListener());
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItemLink(position);
            }
        });
        // Runs within onCreate, so the behind view and the menu field exist before any menu click
        // handler can use them.
        initLeftMenu();//初始化左侧菜单

        Toast.makeText(this, "正在加载...", Toast.LENGTH_SHORT).show();
        // A failure is reported and becomes an empty list, but message 100 is still sent so
        // loadfinish becomes true. onScroll skips an empty list, so only a later page is retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ToutiaoProduct> result = new ArrayList<ToutiaoProduct>();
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

    private void openItemLink(int position) {
        // Opens the row's ttlink with ACTION_VIEW. The position equals the productList index
        // because the adapter binds row i to element i.
        Uri uri = Uri.parse(productList.get(position).ttlink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Built on the main thread, so worker results are applied to the list and adapter on the UI
     * thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // An empty list from a failed fetch adds no rows but still reaches loadfinish
                    // below.
                    productList.addAll((List<ToutiaoProduct>) msg.obj);
                    adapter.notifyDataSetChanged();//刷新ListView显示
                    loadfinish = true;
                    break;
                case 101:
                    // getData threw; message 100 follows with an empty page
                    Toast.makeText(ToutiaoActivity.this, "加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Unlike the sale screen, no pt parameter is sent. Page 3 gives
     * ...getToutiaoProducts?page=3&pageSize=20. Exceptions go to the calling thread, which reports
     * them with message 101.
     */
    public List<ToutiaoProduct> getData(int page, int pageSize) throws Exception {
        String path = getResources().getString(R.string.domain) + "/api/ProductAPI/getToutiaoProducts?page=" + page + "&pageSize=" + pageSize;
        String json = Service.readParse(path);
        List<ToutiaoProduct> data = parseJSON(json);
        return data;
    }

    /**
     * ok=false yields an empty list and pageCount 1, which ends paging. Any missing key throws,
     * and that drops the whole page.
     */
    private List<ToutiaoProduct> parseJSON(String json) throws Exception {
        List<ToutiaoProduct> list = new ArrayList<ToutiaoProduct>();
        JSONObject jsonObject = new JSONObject(json);
        if (!jsonObject.getBoolean("ok")) {
            pageCount = 1; //无数据，设置最后null页
        } else {
            pageCount = jsonObject.getJSONObject("data").getInt("pageCount"); //获取该分类总页数
            JSONArray proJsonArray = jsonObject.getJSONObject("data").getJSONArray("pagelist");
            for (int i = 0; i < proJsonArray.length(); i++) {
                JSONObject jsonProduct = proJsonArray.getJSONObject(i);
                ToutiaoProduct product = new ToutiaoProduct();
                product.title = jsonProduct.getString("title");
                product.img = jsonProduct.getString("img");
                product.ttlink = jsonProduct.getString("ttlink");
                // Keeps only the first ten characters of endTime after the label. A shorter value
                // throws StringIndexOutOfBoundsException, which fails the page like a JSON error.
                product.endTime = "截止日期:" + jsonProduct.getString("endTime").substring(0, 10);
                list.add(product);
            }
        }
        return list;
    }

    /**
     * 初始化左侧菜单
     */
    private void initLeftMenu() {
        // The replace target id_left_menu_frame is inside the layout set by setBehindContentView,
        // so that call comes before the transaction.
        Fragment leftMenuFragment = new MenuLeftFragment();
        //1.设置左侧滑动菜单
        setBehindContentView(R.layout.left_menu_frame); //设置左菜单
        getSupportFragmentManager().beginTransaction().replace(R.id.id_left_menu_frame, leftMenuFragment).commit();
        menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT); //只设置左边菜单
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN); //设置滑动区域为全屏
        //2.设置左侧主页面剩余宽度
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        //3.设置主页面渐变
        menu.setFadeDegree(0.35f); //设置左侧主页面剩余窗口的渐变
        //4.设置阴影
        menu.setShadowDrawable(R.drawable.shadow);
    }

    /**
     * Takes a View so it can serve as a click handler. It slides the menu open over the list.
     */
    public void showLeftMenu(View view) {
        getSlidingMenu().showMenu();  //显示左侧菜单
    }

    /**
     * Expects a TextView whose tag parses as an int; otherwise the cast or Integer.parseInt
     * throws. The same id and visible text go both into the intent extras and into the Umeng
     * "点击分类" event. The menu is closed first, so returning from the category screen shows the
     * list.
     */
    public void ShowProductList(View view) {
        TextView txtView = (TextView) view;
        Intent intent = new Intent();
        intent.setClass(this, ProductListActivity.class);
        int cid = Integer.parseInt(txtView.getTag().toString());
        String cName = txtView.getText().toString();
        intent.putExtra("catId", cid);
        intent.putExtra("catName", cName);
        menu.showContent();  //显示主页面
        //友盟统计-----------------start
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("catId", cid + "");
        map.put("catName", cName);
        MobclickAgent.onEvent(view.getContext(), "点击分类", map);
        //友盟统计-----------------end
        startActivity(intent);
    }

    /**
     * Leaves the menu in its current state and opens TemaiActivity on top.
     */
    public void ShowTemai(View view) {
        Intent intent = new Intent();
        intent.setClass(this, TemaiActivity.class);
        startActivity(intent);
    }

    /**
     * This screen is already the current one, so it only closes the menu.
     */
    public void ShowToutiao(View view) {
        menu.showContent();  //显示主页面
    }

    private class ItemAdapter extends BaseAdapter {

        /**
         * The fade-in record is static, so it is shared by every adapter of this class.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        public int getCount() {
            return productList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
            // We only inflate a new View when the convertView supplied by ListView is null.
            if (convertView == null) {
                // attachToRoot false gives ListView layout params without adding the row to the
                // list.
                convertView = getLayoutInflater().inflate(R.layout.item_toutiao, parent, false);
                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.product_img = (ImageView) convertView.findViewById(R.id.product_img);
                holder.product_title = (TextView) convertView.findViewById(R.id.product_title);
                holder.product_endTime = (TextView) convertView.findViewById(R.id.product_endTime);
                convertView.setTag(holder);
            } else {           // Get the ViewHolder back to get fast access to the TextView and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            holder.product_title.setText(productList.get(position).title);
            // endTime already includes its "截止日期:" label from parseJSON.
            holder.product_endTime.setText(productList.get(position).endTime);

            WindowManager wm = getWindowManager();
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            ViewGroup.LayoutParams lp = holder.product_img.getLayoutParams();
            // The banner spans the full screen width.
            int imgWidth = point.x;
            // A 72:29 banner: multiplying first keeps the ratio, so width 1000 gives 402.
            lp.height = imgWidth * 29 / 72;
            lp.width = imgWidth;
            holder.product_img.setLayoutParams(lp);
            // Used as delivered, with no scheme prefix or size suffix added, unlike the sale
            // screen.
            String imgurl = productList.get(position).img;
            imageLoader.displayImage(imgurl, holder.product_img, options, animateFirstListener);
            return convertView;
        }

        private class ViewHolder {
            public ImageView product_img;
            public TextView product_title;
            public TextView product_endTime;
        }
    }


    private final class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Logged under the "MainActivity" tag, which appears alongside onScroll output in
            // logcat.
            Log.i("MainActivity", "onScrollStateChanged(scrollState=" + scrollState + ")");
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             final int totalItemCount) {
            Log.i("MainActivity", "onScroll(firstVisibleItem=" + firstVisibleItem + ",visibleItemCount=" + visibleItemCount + ",totalItemCount=" + totalItemCount + ")");

            int lastItemid = listView.getLastVisiblePosition(); //屏幕最后显示的Item位置
            // getLastVisiblePosition is zero-based, so this holds when the final row is on screen.
            if ((lastItemid + 1 == totalItemCount) && (totalItemCount > 0)) {
                // Page reached, rounded up. 20 rows give page 1 and a next page of 2. 25 rows give
                // 2 and a next page of 3.
                int currentpage = totalItemCount % pageSize == 0 ? (totalItemCount / pageSize) : (totalItemCount / pageSize + 1);
                final int nextpage = currentpage + 1;

                // Clearing loadfinish before starting the thread stops the repeated onScroll calls
                // from launching a second fetch.
                if (nextpage <= pageCount && loadfinish == true) {
                    loadfinish = false;
                    Toast.makeText(ToutiaoActivity.this, "正在加载商品...", Toast.LENGTH_SHORT).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<ToutiaoProduct> result = new ArrayList<ToutiaoProduct>();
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
                    // Shown only when no pages remain. While a fetch is pending, nothing is shown.
                    if (nextpage > pageCount)
                        Toast.makeText(ToutiaoActivity.this, "没有最新的商品了", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Fades in each banner URI only the first time it loads in the process. The synchronized list
     * records the URIs already shown.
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
     * Paired Umeng calls record how long the screen is in use.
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
