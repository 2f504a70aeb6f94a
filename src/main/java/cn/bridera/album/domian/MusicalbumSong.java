/*
 * Two-string holder with only an empty constructor, so name and postion are null until set; it is
 * not Serializable.
 */
package cn.bridera.album.domian;

public class MusicalbumSong {

	private String name;
	private String postion;

	public MusicalbumSong() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPostion() {
		return postion;
	}

	public void setPostion(String postion) {
		this.postion = postion;
	}
}
