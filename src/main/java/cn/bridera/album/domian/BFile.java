/*
 * A serializable value object for one named entry: its cover, music, animation, loop and position
 * settings, an int password, a creation time and a sync type. It has no logic beyond constructors,
 * getters and setters, so any value, including null strings and zero or negative ints, is stored
 * as given. Objects built by the ten-argument constructor keep createtime at 0 until setCreatetime
 * is called.
 */
package cn.bridera.album.domian;

import java.io.Serializable;

public class BFile implements Serializable {

	/**
	 * A fixed serial version lets serialized copies still be read after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private String cover;
	private int sid;
	private int password;
	private String music;
	private int animation;
	private int isloop;
	private int position;
	/**
	 * 同步时用
	 */
	private int sync_type;


	/**
	 * Stays 0 unless the eleven-argument constructor or setCreatetime sets it.
	 */
	private long createtime;

	public BFile() {
		super();
	}

	/**
	 * Leaves createtime at 0.
	 */
	public BFile(int id, int sid, String name, int password,
				   String cover, String music, int animation, int isloop, int position,int sync_type) {
		super();
		this.id = id;
		this.sid = sid;
		this.name = name;
		this.password = password;
		this.cover = cover;
		this.music = music;
		this.animation = animation;
		this.isloop = isloop;
		this.position = position;
		this.sync_type =sync_type;
	}

	/**
	 * Argument order differs from field order, with createtime before position. An int passed in
	 * the createtime slot widens to long and still compiles, so a swapped call gives no compile
	 * error.
	 */
	public BFile(int id, int sid,String name, int password,
				   String cover, String music, int animation, int isloop,
				   long createtime, int position,int sync_type) {
		super();
		this.id = id;
		this.sid = sid;
		this.name = name;
		this.password = password;
		this.cover = cover;
		this.music = music;
		this.animation = animation;
		this.isloop = isloop;
		this.createtime = createtime;
		this.position = position;
		this.sync_type =sync_type;
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getPassword() {
		return password;
	}

	public void setPassword(int password) {
		this.password = password;
	}

	public String getMusic() {
		return music;
	}

	public void setMusic(String music) {
		this.music = music;
	}

	public int getAnimation() {
		return animation;
	}

	public void setAnimation(int animation) {
		this.animation = animation;
	}

	public int getIsloop() {
		return isloop;
	}

	public void setIsloop(int isloop) {
		this.isloop = isloop;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getSync_type() {
		return sync_type;
	}

	public void setSync_type(int sync_type) {
		this.sync_type = sync_type;
	}

	@Override
	public String toString() {
		// Lists id, name, password, cover, animation, isloop, sync_type and music; sid, position
		// and createtime are not printed.
		return "BFile [id=" + id + ", name=" + name + ", password=" + password + ", cover=" + cover + ", animation="
				+ animation + ", isloop=" + isloop + ", sync_type="
				+ sync_type + ",music="+ music + "]";
	}
}
