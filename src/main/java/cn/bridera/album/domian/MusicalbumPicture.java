/*
 * Mutable triple of id, path and number, built empty or all at once; it is not Serializable, so it
 * can't be passed where a Serializable object is required.
 */
package cn.bridera.album.domian;

public class MusicalbumPicture {

	private int id;
	private String path;
	private int number;

	public MusicalbumPicture() {
	}

	public MusicalbumPicture(int id, String path, int number) {
		this.id = id;
		this.path = path;
		this.number = number;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
