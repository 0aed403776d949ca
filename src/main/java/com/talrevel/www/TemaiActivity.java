/*
 * Shows three embedded tab activities as swipeable pages in a ViewPager, with three TextView tags
 * above that act as tab headers. initViewPager starts each tab through the LocalActivityManager
 * and uses its decor view as a page, then attaches the adapter. Tapping a tag moves the pager, and
 * both taps and swipes recolour the tags so the current one is dark pink. The tags must be found
 * before any setTagColor call, and pageViews must be filled before the adapter is set.
 */
package com.talrevel.www;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class TemaiActivity extends ActivityGroup {

	private SlidingMenu menu; // 侧滑菜单实例

	private ArrayList<View> pageViews;
	private ViewPager mViewPager;
	private TextView temai99tag;
	private TextView temai50tag;
	private TextView temai20tag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_temai);

		initViewPager();
	}

	/**
	 * Serves the prebuilt page views; isViewFromObject can compare by identity because
	 * instantiateItem returns the view itself.
	 */
	class myPagerView extends PagerAdapter {

		@Override
		public int getCount() {

			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	/**
	 * Starts a new MainActivity instance rather than finishing this one.
	 */
	public void goBack(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Index 0 highlights temai99tag, 1 temai20tag and 2 temai50tag, matching the page order; any
	 * other value leaves the colours unchanged.
	 */
	private void setTagColor(int choice) {
		switch (choice) {
		case 0:
			temai99tag.setBackgroundColor(getResources().getColor(
					R.color.darkpink));
			temai20tag
					.setBackgroundColor(getResources().getColor(R.color.pink));
			temai50tag
					.setBackgroundColor(getResources().getColor(R.color.pink));
			break;
		case 1:
			temai99tag.setBackgroundColor(getResources().getColor(R.color.pink));
			temai20tag.setBackgroundColor(getResources().getColor(
					R.color.darkpink));
			temai50tag
					.setBackgroundColor(getResources().getColor(R.color.pink));
			break;
		case 2:
			temai99tag.setBackgroundColor(getResources().getColor(R.color.pink));
			temai20tag.setBackgroundColor(getResources().getColor(R.color.pink));
			temai50tag.setBackgroundColor(getResources().getColor(
					R.color.darkpink));
			break;

		default:
			break;
		}
	}

	private void initViewPager() {

		temai99tag = (TextView) findViewById(R.id.temai99tag);
		temai20tag = (TextView) findViewById(R.id.temai20tag);
		temai50tag = (TextView) findViewById(R.id.temai50tag);
		temai99tag.setOnClickListener(new TagOnClickListener(0));
		temai20tag.setOnClickListener(new TagOnClickListener(1));
		temai50tag.setOnClickListener(new TagOnClickListener(2));

		mViewPager = (ViewPager) findViewById(R.id.id_viewpager);

		pageViews = new ArrayList<View>();

		// 每个标签页是一个内嵌的Activity
		View view01 = getLocalActivityManager()
				.startActivity("TemaiTab1",
						new Intent(this, TemaiActivityTab1.class))
				.getDecorView();
		View view02 = getLocalActivityManager()
				.startActivity("TemaiTab2",
						new Intent(this, TemaiActivityTab2.class))
				.getDecorView();
		View view03 = getLocalActivityManager()
				.startActivity("TemaiTab3",
						new Intent(this, TemaiActivityTab3.class))
				.getDecorView();

		pageViews.add(view01);
		pageViews.add(view02);
		pageViews.add(view03);

		mViewPager.setAdapter(new myPagerView());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the leftmost visible page, so the highlight follows the drag, not
				// only the settled page.
				setTagColor(position);
			}

			@Override
			public void onPageSelected(int position) {

			}
		});
	}

	/**
	 * Each tag holds its page index; a tap jumps the pager there and highlights the tag at once.
	 */
	public class TagOnClickListener implements View.OnClickListener {
		private int index = 0;

		public TagOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			mViewPager.setCurrentItem(index);
            setTagColor(index);
		}

	}
}
