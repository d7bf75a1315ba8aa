/*
 * Per range, start counts triangle faces and count quad faces.
 */
package unnamed;

class SubRange {
	public int start;
	public int count;
}
