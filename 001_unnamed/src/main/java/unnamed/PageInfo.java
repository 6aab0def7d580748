package unnamed;

import java.util.Vector;

/**
 * The body of one message as far as it is loaded: the page shown (its chunks in mode), where the
 * pages start, and whether the whole body is in.
 */
public final class PageInfo {
	/** Direction of the last page move: 1 next, -1 previous, 0 none. */
	public int state;
	/** Index of the page held. */
	public int offset;
	/** Number of pages held. */
	public int pos = 1;
	/** Number of pages of the whole body. */
	public int total = 1;
	/** Length of the text held. */
	public int size;
	/** Start offset of each page. */
	public int[] ids = { 0 };
	/** The chunks of the page held. */
	public Vector mode = new Vector(1);
	/** The text held. */
	public String body = "";
	/** True once the last chunk is in. */
	public boolean complete;
}
