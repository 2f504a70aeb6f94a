/*
 * Looks up festival titles in the bmemo table of a bcalendar.db file opened read-write from a path
 * under Utils.LUNAR_DATABASE_PATH. The connection is opened in the constructor, reopened on demand
 * by findFestival after close, and released by close.
 */
package cn.bridera.album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bridera.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LunarDatabase {
	
	private SQLiteDatabase database;

	public LunarDatabase(Context context){
		database = SQLiteDatabase.openDatabase(Utils.LUNAR_DATABASE_PATH + "/databases/bcalendar.db", null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	/**
	 * Matches three kinds of rows: cycle 4 on smonth and sdate, cycle 6 on nmonth and ndate, and
	 * cycle 7 on smonth, week_of_month and day_of_week. It keeps rows with time before the given
	 * time and a country in countrys, and returns one title per group, ordered by createtime.
	 */
	public List<String> findFestival(int smonth,int sdate,int nmonth,int ndate,int week_of_month,int day_of_week,long time,String[] countrys){
		if(database == null){
			database = SQLiteDatabase.openDatabase(Utils.LUNAR_DATABASE_PATH + "/databases/bcalendar.db", null, SQLiteDatabase.OPEN_READWRITE);
		}
		List<String> list = new ArrayList<String>();
		StringBuffer sql = new StringBuffer("select * from bmemo where ((smonth = ? and sdate = ? and cycle = 4) or (nmonth = ? and ndate = ? and cycle = 6) or (smonth = ? and week_of_month = ? and day_of_week = ? and cycle = 7)) and time < ? and country in (");
		// Eight fixed parameters plus one per country. For example, two countries give ten
		// arguments and the SQL part "in (?,?," before the trailing comma is removed.
		String[] selection = new String[countrys.length + 8];
		selection[0] = smonth + "";
		selection[1] = sdate + "";
		selection[2] = nmonth + "";
		selection[3] = ndate + "";
		selection[4] = smonth + "";
		selection[5] = week_of_month + "";
		selection[6] = day_of_week + "";
		selection[7] = time + "";
		for(int i = 0 ; i < countrys.length ; i++){
			sql.append("?,");
			selection[i + 8] = countrys[i];
		}
		sql.deleteCharAt(sql.length() - 1);
		sql.append(") group by title order by createtime");
		Cursor cursor = database.rawQuery(sql.toString(), selection);
		if(cursor != null && cursor.getCount() > 0){
			while(cursor.moveToNext()){
				list.add(cursor.getString(cursor.getColumnIndex("title")));
			}
		}
		if(!cursor.isClosed()){
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Clearing the field after closing lets findFestival open a new connection on its next call.
	 */
	public void close(){
		if(database != null && database.isOpen()){
			database.close();
			database = null;
		}
	}
}
