/*
 * Serializable record of nine fields filled by the full constructor or by setters; only id and
 * style are ints, and createtime, unlike Album's, is kept as a String.
 */
package cn.bridera.album.domian;

import java.io.Serializable;

public class Musicalbum implements Serializable {

	/**
	 * Stream version for serialized instances; it has to stay in step with field changes.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String phonema;
	private String createtime;
	private String title;
	private int style;
	private String music;
	private String cover;
	private String url;
	private String imagestring;

	/**
	 * Empty form: strings null, id and style 0.
	 */
	public Musicalbum() {
	}

	/**
	 * Each argument goes to the field of the same name with no checks.
	 */
	public Musicalbum(int id, String phonema, String createtime, String title, int style, String music, String cover, String url, String imagestring) {
		this.id = id;
		this.phonema = phonema;
		this.createtime = createtime;
		this.title = title;
		this.style = style;
		this.music = music;
		this.cover = cover;
		this.url = url;
		this.imagestring = imagestring;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPhonema() {
		return phonema;
	}

	public void setPhonema(String phonema) {
		this.phonema = phonema;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public String getMusic() {
		return music;
	}

	public void setMusic(String music) {
		this.music = music;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImagestring() {
		return imagestring;
	}

	public void setImagestring(String imagestring) {
		this.imagestring = imagestring;
	}
}
