/*
 * Plain holder for an image's type, size, name and validity flag, with no checks of its own.
 */
package app.firmware2;

public class ImageHeader {

	public int type;
	public long size;
	public String name;
	public boolean valid;

	public ImageHeader() {
	}

	public ImageHeader(int type, long size, String name, boolean valid) {
		this.type = type;
		this.size = size;
		this.name = name;
		this.valid = valid;
	}

}
