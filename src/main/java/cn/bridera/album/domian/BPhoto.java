/*
 * Photo with one extra int, sync_type, built either from every Photo field plus sync_type or from
 * only id, path and sync_type.
 */
package cn.bridera.album.domian;

public class BPhoto extends Photo {

	/**
	 * Its own stream version for this subclass, separate from Photo's.
	 */
	private static final long serialVersionUID = 1L;
	private int sync_type;

	public BPhoto() {
	}

	public BPhoto(int id, String path, String oldPath, long album, long addTime, String time, long createtime, long modifytime, int height, int width, long size, int favorite, String remarks, String day, int type, String province, String city, String district, String address, double latitude, double longitude, String thumbnail, int number, int sync_type) {
		super(id, path, oldPath, album, addTime, time, createtime, modifytime, height, width, size, favorite, remarks, day, type, province, city, district, address, latitude, longitude, thumbnail, number);
		this.sync_type = sync_type;
	}

	public BPhoto(int id, String path, int sync_type) {
		// Goes through Photo's no-arg constructor, so every other inherited field stays null or
		// zero.
		setId(id);
		setPath(path);
		this.sync_type = sync_type;
	}

	public int getSync_type() {
		return sync_type;
	}

	public void setSync_type(int sync_type) {
		this.sync_type = sync_type;
	}
}
