/*
 * Shows all photos ordered by time in a grid, with a date header string built for each photo by a
 * background task. list holds the photos and time holds one header per photo at the same index;
 * both go to TimeAdapter. onCreateView loads list and starts getData, onPause cancels an
 * unfinished task, and onResume reloads and restarts when the photo count changed or the task was
 * cancelled. Headers carry the date, the weekday with its lunar date, and any solar terms and
 * festivals from LunarDatabase.
 */
package cn.bridera.album.fragment.sub;

import android.content.Intent;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.bridera.album.R;
import cn.bridera.album.activity.NewPhotoBrowseActivity;
import cn.bridera.album.adapter.TimeAdapter;
import cn.bridera.album.database.LunarDatabase;
import cn.bridera.album.database.NewPhotoDatabase;
import cn.bridera.album.domian.NewPhoto;
import cn.bridera.album.util.LunarUtils;
import cn.bridera.album.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeFragment extends Fragment {

	private GridView mGridView;
	private TimeAdapter mAdapter;
	/**
	 * Header strings, one per photo in list at the same index, filled by the task in getData.
	 */
	private List<String> time;
	private List<NewPhoto> list;
	private NewPhotoDatabase newPhotoDatabase;
	/**
	 * Current header task, null until onCreateView calls getData, which onResume and onPause rely
	 * on.
	 */
	private AsyncTask<Void, List, List> mAsyncTask;
	private LunarDatabase mHolidayDatabase;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so it needs seven entries starting with Sunday.
	 */
	private String[] weeks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.i("onCreate");
		newPhotoDatabase = new NewPhotoDatabase(getActivity());
		time = new ArrayList<String>();
		list = new ArrayList<NewPhoto>();
		mHolidayDatabase = new LunarDatabase(getActivity());
		weeks = getActivity().getResources().getStringArray(R.array.weeks);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.i("onCreateView");
		View view = inflater.inflate(R.layout.fragment_time, container, false);
		list.clear();
		list.addAll(newPhotoDatabase.findAllPhotosOrderTime());
		mGridView = (GridView) view.findViewById(R.id.gridview);
		mGridView.setEmptyView(view.findViewById(R.id.emptyView));
		mAdapter = new TimeAdapter(getActivity(), time, list, getSize());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long time = list.get(position).getDatetaken();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(time);
				Utils.i("点击到了 ： " + Utils.yMdHms.format(cal.getTime()));
				// The EXIF date is only logged; any failure reading the file is caught so the
				// browser still opens.
				try {
					ExifInterface exifInterface = new ExifInterface(list.get(position).getPath());
					Utils.i("" + exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
				} catch (Exception e) {
					Utils.i("异常" + e.toString());
					e.printStackTrace();
				}
				final Intent intent = new Intent(getActivity(), NewPhotoBrowseActivity.class);
				intent.putExtra("photos", (Serializable) list);
				intent.putExtra("index", position);
				startActivity(intent);
			}
		});
		getData();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		List<NewPhoto> temp = newPhotoDatabase.findAllPhotosOrderTime();
		// A cancelled task left some headers unbuilt, so it is rerun even when the count is
		// unchanged.
		if (temp.size() != list.size() || mAsyncTask.isCancelled()) {
			list.clear();
			list.addAll(temp);
			// Starts a new task; an unfinished old one was already cancelled in onPause.
			getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops header building still running when the fragment leaves the screen; onResume starts
		// it again, as it does when the photo count changed.
		if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
			mAsyncTask.cancel(true);
	}

	/**
	 * Only logs; nothing is saved, and the lists are rebuilt from the database in onCreateView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Utils.i("onSaveInstanceState");
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		Utils.i("onViewStateRestored");
	}

	private void getData() {
		mAsyncTask = new AsyncTask<Void, List, List>() {
			protected void onPreExecute() {
				super.onPreExecute();
				// Runs on the UI thread before the rebuild so the adapter shows no stale headers.
				time.clear();
			}

			// Builds one "date|weekday(lunar date)|terms and festivals" entry per photo;
			// " | | " marks a photo taken on the same day as the one before it.
			protected List doInBackground(Void... params) {
				// Built in this local list, which hides the field, and handed to the UI thread
				// through publishProgress.
				List<String> time = new ArrayList<String>();
				long timeInMillis = 0;
				for (int i = 0; i < list.size() && !isCancelled(); i++) {
					Calendar calendar = Calendar.getInstance();
					// 0 marks a photo with no date taken (the index stores 0 then); it gets a fixed
					// "no time" header.
					if (list.get(i).getDatetaken() == 0) {
						time.add(getActivity().getString(R.string.no_time_info) + "| | ");
						publishProgress(time);

					} else {
						calendar.setTimeInMillis(list.get(i).getDatetaken());
						// Drops the milliseconds, then pins the time to 10:00:00 so every photo
						// from the same day gets the same value. Example: 08:15:30.250 and
						// 21:40:05.900 on one day both become 10:00:00.000 of that day.
						calendar.setTimeInMillis(calendar.getTimeInMillis() / 1000 * 1000);
						calendar.set(Calendar.HOUR_OF_DAY, 10);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						if (timeInMillis != calendar.getTimeInMillis()) {
							timeInMillis = calendar.getTimeInMillis();

							String str_date = "";
							// Dates in the current year leave the year out; other years include
							// it.
							if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
								str_date = Utils.getM_D(getActivity()).format(calendar.getTime());
							else
								str_date = Utils.getM_D_Y(getActivity()).format(calendar.getTime());

							LunarUtils mLunarUtils = new LunarUtils(calendar.getTime(), getActivity());
							String str_week = weeks[(calendar.get(Calendar.DAY_OF_WEEK) - 1)] + "(" + mLunarUtils.getLunarMonthString() + "月" + mLunarUtils.getSLunarDayString() + ")";
							StringBuffer festivalBuffer = new StringBuffer();

							String jieqi = mLunarUtils.getTermString2();
							if (!TextUtils.isEmpty(jieqi)) {
								festivalBuffer.append(jieqi + " ");
							}

							int smonth = calendar.get(Calendar.MONTH);
							int sdate = calendar.get(Calendar.DAY_OF_MONTH);
							int nmonth = mLunarUtils.getLunarMonth();
							int ndate = mLunarUtils.getLunarDay();
							int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

							Calendar cal = (Calendar) calendar.clone();
							cal.set(Calendar.DAY_OF_MONTH, 1);
							int firstDayofWeek = cal.get(Calendar.DAY_OF_WEEK);
							// Turns the week of the month into which occurrence of this weekday it
							// is, with Sunday as the first day of the week. Example: in a month
							// starting on Wednesday (4), Monday the 6th is in week 2, but 2 < 4,
							// so it counts as the first Monday.
							int weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH) - (dayOfWeek < firstDayofWeek ? 1 : 0);

							List<String> festival = new ArrayList<String>();
							// Matches on the solar month (0-based from Calendar.MONTH), solar day,
							// lunar month and day, and the weekday occurrence.
							festival.addAll(mHolidayDatabase.findFestival(smonth, sdate, nmonth, ndate, weekOfMonth, dayOfWeek, Calendar.getInstance().getTimeInMillis(), new String[] { "1" }));

							for (String item : festival) {
								festivalBuffer.append(item + " ");
							}

							StringBuffer sb = new StringBuffer();
							sb.append(str_date + "|");
							sb.append(str_week + "|");
							// Terms come before festivals, joined by spaces, trimmed, and followed
							// by one trailing space.
							sb.append(festivalBuffer.toString().trim() + " ");

							time.add(sb.toString());
							publishProgress(time);
						} else {
							// A later photo on the same day gets an empty header and publishes
							// nothing; it appears with the next published update.
							time.add(" | | ");
						}
					}
				}
				return null;
			}

			protected void onProgressUpdate(List... values) {
				super.onProgressUpdate(values);
				time.clear();
				// Copies the background list into the field the adapter reads, then redraws the
				// grid.
				time.addAll(values[0]);
				mAdapter.notifyDataSetChanged();
			}

			protected void onPostExecute(List result) {
				super.onPostExecute(result);
			}

		};
		// Runs on the thread pool rather than the default serial executor, so it does not wait
		// behind other AsyncTasks.
		mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private int getSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (dm.widthPixels - Utils.dipToPX(getActivity(), 8)) / 3;
	}
}
