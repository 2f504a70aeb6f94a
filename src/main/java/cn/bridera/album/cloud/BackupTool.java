/*
 * Integer codes naming the kind of change made to a picture.
 */
package cn.bridera.album.cloud;

public class BackupTool {
	
	public static final int DELETE=1;//图片删除
	public static final int CREATE=2;//图片备份
	public static final int UPDATE=3;//图片更新
}
