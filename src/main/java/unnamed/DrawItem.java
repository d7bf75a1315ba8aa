/*
 * Builds one draw entry per submesh of every SkinnedMesh in a GroupNode tree and sorts the entries
 * for rendering. collectDrawItems walks the tree depth first, marks each entry transparent from
 * material alpha, blend mode or layer stride, and prints submesh and triangle counts.
 * sortDrawItems then orders the entries with isBefore through DrawItemComparator. collectDrawItems
 * does not set distance; the sort reads whatever value distance holds.
 */
package unnamed;

import java.util.Collections;
import java.util.Vector;

public class DrawItem {
	boolean transparent;
	public SkinnedMesh mesh;
	public int submeshIndex;
	public float distance;

	public static void sortDrawItems(Vector items) {
		Collections.sort(items,new DrawItemComparator());
	}

	static void collectDrawItems(Vector unsorted, GroupNode root)
	{
		int sub_count = 0;
		int tri_is_alpha_num = 0;
		int tri_num = 0;
		for (int i = 0 ; i < root.children.length ; i++) {
			if(root.children[i] instanceof GroupNode) {
				collectDrawItems(unsorted, (GroupNode)root.children[i]);
			} else if(root.children[i] instanceof SkinnedMesh) {
				SkinnedMesh mesh = (SkinnedMesh)root.children[i];

				// The submesh count comes from count2, not submeshes.length; indexBuffers needs at
				// least that many entries as well.
				for (int s = 0 ; s < mesh.count2 ; s++) {
					SubmeshData sd = mesh.submeshes[s];
					DrawItem item = new DrawItem();
					item.transparent=false;
					item.mesh=mesh;
					item.submeshIndex=s;
					boolean alpha = false;
					// A null material counts as enabled, so the shader alpha decides: an alpha
					// below 255 marks the submesh transparent.
					if((sd.color == null || sd.color.enabled)
						&& mesh.shader.indices3.alpha < 255) {
						alpha = true;
					} else {
						alpha = false;
					}
					item.transparent |= alpha;
					// Blend modes 65, 66 and 67 also make the entry transparent.
					item.transparent |= (sd.transform.blendMode == 65 || sd.transform.blendMode == 66 || sd.transform.blendMode == 67);

					boolean layer_alpha = false;

					for(int layer_idx=0;layer_idx<sd.layers.length;layer_idx++){
						// A layer whose buffer stride is 100 makes the whole entry transparent.
						layer_alpha |= sd.layers[layer_idx].buffer.stride == 100;
					}

					item.transparent |= layer_alpha;

					unsorted.add(item);

					sub_count++;
					// remaining()/3 counts triangles from the buffer's position to its limit, e.g.
					// 300 indices give 100.
					tri_num += mesh.indexBuffers[s].indices2.remaining()/3;

					if (alpha || layer_alpha) {
						tri_is_alpha_num += mesh.indexBuffers[s].indices2.remaining()/3;
					}
				}
			}
		}

		System.out.printf("submesh_count=%4s,alpha_tri_num=%4s,tri_num=%4s,\n",sub_count,tri_is_alpha_num,tri_num);
	}

	static boolean isBefore(DrawItem itemA, DrawItem itemB)
	{
		boolean ret = true;
		SubmeshData subA = itemA.mesh.submeshes[itemA.submeshIndex];
		SubmeshData subB = itemB.mesh.submeshes[itemB.submeshIndex];

		// Order: lower flags4 first, then opaque before transparent, then transparent back to
		// front by distance; opaque ties are grouped by shader hash and then submesh hash, with
		// the nearer entry first as the last tie-break.
		if       (subA.flags4 < subB.flags4) { ret = true;}
		else if (subA.flags4 > subB.flags4) { ret = false;}
		else if (!itemA.transparent         &&  itemB.transparent) { ret = true;}
		else if ( itemA.transparent         && !itemB.transparent) { ret = false;}
		else if (itemA.transparent &&  itemB.transparent) { return (itemA.distance > itemB.distance);}
		else if (itemA.mesh.shader.hashCode() < itemB.mesh.shader.hashCode()) { ret = true;}
		else if (itemA.mesh.shader.hashCode() > itemB.mesh.shader.hashCode()) { ret = false;}
		else if (          subA.hashCode() < subB.hashCode()) { ret = true;}
		else if (          subA.hashCode() > subB.hashCode()) { ret = false;}
		else { return (itemA.distance < itemB.distance);}

		return ret;
	}
}
