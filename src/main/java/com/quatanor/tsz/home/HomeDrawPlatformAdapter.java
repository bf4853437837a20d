/*
 * Pages a fixed list of carousel layouts and, with the two-argument constructor, runs a one-second
 * countdown on each page. A Timer thread sends message 1 to a Handler made on the constructing
 * thread, whose callback calls iteratorLayout. That method lowers each paired model's overTime by
 * 1000 ms, splits it with opTime and writes the digits through handleTime. Page i is paired with
 * topDrawList entry i, and cancel stops the ticking.
 */
package com.quatanor.tsz.home;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.quatanor.tsz.model.DrawRedPacketModel;
import com.quatanor.tsz.model.TimeModel;

import extra.view.HomeCarouselLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeDrawPlatformAdapter extends PagerAdapter {

	public HomeDrawPlatformAdapter(List<HomeCarouselLayout> viewList) {
		this.viewList = viewList;
	}

	/**
	 * The first tick is scheduled with no delay, so the digits are filled in right after
	 * construction.
	 */
	public HomeDrawPlatformAdapter(List<HomeCarouselLayout> viewList,
			List<DrawRedPacketModel> topDrawList) {
		this.viewList = viewList;
		this.topDrawList = topDrawList;
		// A Handler built with only a Callback uses the constructing thread's Looper, so the view
		// updates run there and not on the Timer thread.
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				iteratorLayout();
				return true;
			}
		});

		timer = new Timer();
		timerTask = new MyTimerTask();
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * Needed before the adapter is dropped, since the Timer thread keeps sending messages until
	 * cancelled. Only the two-argument constructor sets timer and handler.
	 */
	public void cancel() {
		timer.cancel();
		handler.removeMessages(1);
	}

	private Timer timer;
	private MyTimerTask timerTask;
	private Handler handler;

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	private List<HomeCarouselLayout> viewList;
	private List<DrawRedPacketModel> topDrawList;

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(viewList.get(position));
		return viewList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(viewList.get(position));
	}

	/**
	 * Indexes topDrawList with the same i as viewList, so topDrawList must hold at least as many
	 * entries as there are pages.
	 */
	public void iteratorLayout() {

		for (int i = 0; i < viewList.size(); i++) {
			// Subtracts one second per tick; a remaining time of 1000 ms or less becomes 0, so the
			// display ends at zero and stays there.
			if (topDrawList.get(i).getOverTime() - 1000 > 0)
				topDrawList.get(i).setOverTime(
						topDrawList.get(i).getOverTime() - 1000);
			else
				topDrawList.get(i).setOverTime(0L);
			handleTime(viewList.get(i), opTime(topDrawList.get(i).getOverTime()));
			viewList.get(i).postInvalidate();
		}
	}

	/**
	 * Writes hours, minutes and seconds as two digits each. Values 10 to 23 or 10 to 59 are split
	 * into their two characters, while smaller values get a leading "0", so hour 7 shows "0" and
	 * "7" and hour 15 shows "1" and "5". Days are written whole.
	 */
	public void handleTime(HomeCarouselLayout homeCarouselLayout,
			TimeModel timeModel) {
		homeCarouselLayout.dayView.setText(String.valueOf(timeModel.getDay()));
		if (timeModel.getHour() > 9 && timeModel.getHour() < 24) {
			homeCarouselLayout.hour1View.setText(String.valueOf(
					timeModel.getHour()).substring(0, 1));
			homeCarouselLayout.hour2View.setText(String.valueOf(
					timeModel.getHour()).substring(1, 2));
		} else {
			homeCarouselLayout.hour1View.setText("0");
			homeCarouselLayout.hour2View.setText(String.valueOf(timeModel
					.getHour()));
		}

		if (timeModel.getMinute() > 9 && timeModel.getMinute() < 60) {
			homeCarouselLayout.minute1View.setText(String.valueOf(
					timeModel.getMinute()).substring(0, 1));
			homeCarouselLayout.minute2View.setText(
					(timeModel.getMinute() + "").substring(1, 2));
		} else {
			homeCarouselLayout.minute1View.setText("0");
			homeCarouselLayout.minute2View.setText(String.valueOf(timeModel
					.getMinute()));
		}

		if (timeModel.getSecond() > 9 && timeModel.getSecond() < 60) {
			homeCarouselLayout.second1View.setText(String.valueOf(
					timeModel.getSecond()).substring(0, 1));
			homeCarouselLayout.second2View.setText(String.valueOf(
					timeModel.getSecond()).substring(1, 2));
		} else {
			homeCarouselLayout.second1View.setText("0");
			homeCarouselLayout.second2View.setText(String.valueOf(timeModel
					.getSecond()));
		}

	}

	/**
	 * Splits milliseconds into day, hour, minute and second. For example, 90061000 ms gives 1 day,
	 * 1 hour, 1 minute and 1 second.
	 */
	private TimeModel opTime(Long millisecond) {
		long day = millisecond / (24 * 60 * 60 * 1000);
		long hour = (millisecond % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
		long minute = (millisecond % (60 * 60 * 1000)) / (60 * 1000);
		long second = (millisecond % (60 * 1000)) / 1000;
		TimeModel timeModel = new TimeModel();
		timeModel.setDay(day);
		timeModel.setHour(hour);
		timeModel.setMinute(minute);
		timeModel.setSecond(second);
		return timeModel;
	}
}
