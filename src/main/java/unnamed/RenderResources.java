package unnamed;

import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class RenderResources extends GroupNode
{    
	SpriteNode pendingTextureData;
	BufferState pendingBufferData;
	public Vector items = new Vector();

	/**
	 * Prints whatever fields apply; a component can match several instanceof checks and print each
	 * block.
	 */
	public static void dumpResource(PrintStream output, String indent, Component2 comp)
    {
        if (comp instanceof IndexArray)
        {
            IndexArray arr = (IndexArray) comp;
            
            output.print(indent);        
            // Reads by absolute index, so the buffer position is not moved.
            for (int i = 0; i < arr.indices2.remaining(); i++)
            {
            	output.print(arr.indices2.get(i) + ",");	
            }	           
            output.println();
        }
        if (comp instanceof VertexBuffer)
        {
        	VertexBuffer buf = (VertexBuffer)comp;
        	output.println(indent + "width=" + buf.offset);
        	output.println(indent + "height=" + buf.count);
        	output.println(indent + "format=" + buf.stride);            
        }
        if (comp instanceof VertexBuffer2)
        {
        	VertexBuffer2 buf = (VertexBuffer2)comp;
        	output.println(indent + "encoding=" + buf.encoding);
        	output.println(indent + "vertexCount=" + buf.vertexCount);
        	output.println(indent + "componentCount=" + buf.componentCount);
        	output.println(indent + "componentSize=" + buf.componentSize);            
        }
        if (comp instanceof Mesh)
        {
        	Mesh mesh = (Mesh)comp;
        	output.println(indent + "positionScale=" + mesh.positionScale);
        	output.println(indent + "positionBias=" + mesh.positionBias[0] + "," + mesh.positionBias[1] + "," + mesh.positionBias[2] + ",");
        	output.println(indent + "positions:");
        	dumpResource(output, indent + "  ", mesh.positions);	
        	if (mesh.normals != null)
            {
            	output.println(indent + "normals:");
            	dumpResource(output, indent + "  ", mesh.normals);
            }
	        if (mesh.colors != null)
	        {
	        	output.println(indent + "colors:");
	        	dumpResource(output, indent + "  ", mesh.colors);	       
	        }
	        // Reads texCoordScale, texCoordBias and texCoords up to texCoordCount, so all three
	        // arrays need at least that many entries.
	        for (int i = 0; i < mesh.texCoordCount; i++)
	        {
	        	output.println(indent + "texCoords:");
	        	output.println(indent + "  texCoordScale=" + mesh.texCoordScale[i]);	                
	        	output.println(indent + "  texCoordBias=" + mesh.texCoordBias[i][0] + "," + mesh.texCoordBias[i][1] + "," + mesh.texCoordBias[i][2] + ",");	        	
	        	output.println(indent + "  array:");
	        	dumpResource(output, indent + "  ", mesh.texCoords[i]);
	        }
        }
    }
    public static void dumpResources(PrintStream output, Component2[] rsrc)
    {
        String indent = "  ";
        
        output.println("D4dData");
        
        for (int i = 0; i< rsrc.length; i++)
        {        	
        	Component2 res = rsrc[i];
        	// Top-level VertexBuffer2 entries are skipped; they are printed only through their
        	// owning Mesh.
        	if (!(res instanceof VertexBuffer2) && res != null)
	        {	        
	        	output.println(indent + res.getClass().getName());
	        	dumpResource(output, indent + indent, res);	        	
	        }
        }
    }
    
    
    /**
     * Null is ignored; SkinnedMesh and GroupNode recurse into what they hold.
     */
    public static void deleteResource(GL10 gl, Component2 resource)
    {
        if (resource != null)
        {
            int i;
            if (resource instanceof SkinnedMesh)
            {
            	SkinnedMesh mesh = (SkinnedMesh)resource;
                
                deleteResource(gl, mesh.shader.positions);
                deleteResource(gl, mesh.shader.colors);
                deleteResource(gl, mesh.shader.normals);
                
                for (i = 0; i < mesh.shader.texCoordCount; i++)
                {
                    deleteResource(gl, mesh.shader.texCoords[i]);
                }
                
                for (i = 0; i < mesh.submeshes.length; i++)
                {
                    // Expects indexBuffers to have at least as many entries as submeshes.
                    deleteResource(gl, mesh.indexBuffers[i]);
                    
                    for (int j = 0; j < mesh.submeshes[i].layers.length; j++)
                    {
                        deleteResource(gl, mesh.submeshes[i].layers[j].buffer);
                    }                    
                }                
            }else
            {
                if (resource instanceof VertexBuffer2)
                {
                	// GL buffer objects are freed only when useDepth is set, matching the path
                	// that created them.
                	if (GlEngine.instance.useDepth)
                    {	
                        VertexBuffer2 buf = (VertexBuffer2)resource;	                        
	                    ((GL11)gl).glDeleteBuffers(1, new int[]{buf.bufferId}, 0);
                    }
                }else
                {
                    if (resource instanceof IndexBuffer)
                    {
                        if (GlEngine.instance.useDepth)
                        {
                        	// IndexBuffer keeps its GL buffer name in count.
                        	IndexBuffer buf = (IndexBuffer)resource;
                            ((GL11)gl).glDeleteBuffers(1, new int[]{buf.count}, 0);                            
                        }
                    }else
                    {
                    	if (resource instanceof VertexBuffer)
                        {                    		
                    		VertexBuffer buf = (VertexBuffer)resource;
                    		// A capacity of zero means no texture was created, so nothing is
                    		// deleted.
                    		if (buf.capacity != 0)
                    		{
                    			((GL11)gl).glDeleteTextures(1, new int[]{buf.capacity}, 0);
                    		}
                        }else
                        {
		                    if (resource instanceof GroupNode)
		                    {
		                    	GroupNode node = (GroupNode)resource;
		                        for (i = 0; i < node.children.length; i++)
		                        {
		                            deleteResource(gl, node.children[i]);
		                        }
		                    }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same traversal as deleteResource; each leaf is uploaded only while its stored name is zero,
     * so repeated calls do not create duplicates.
     */
    public static void uploadResource(GL10 gl, Component2 resource)
    {
    	int i;
    	if (resource != null)
        {
            if (resource instanceof SkinnedMesh)
            {
            	SkinnedMesh mesh = (SkinnedMesh)resource;
                
                uploadResource(gl, mesh.shader.positions);
                uploadResource(gl, mesh.shader.colors);
                uploadResource(gl, mesh.shader.normals);
                
                for (i = 0; i < mesh.shader.texCoordCount; i++)
                {
                    uploadResource(gl, mesh.shader.texCoords[i]);
                }
                
                for (i = 0; i < mesh.submeshes.length; i++)
                {
                    uploadResource(gl, mesh.indexBuffers[i]);
                    
                    for (int j = 0; j < mesh.submeshes[i].layers.length; j++)
                    {
                        uploadResource(gl, mesh.submeshes[i].layers[j].buffer);
                    }                    
                }                
            }else
            {
                if (resource instanceof VertexBuffer2)
                {
                	if (GlEngine.instance.useDepth)
                    {	
                        VertexBuffer2 buf = (VertexBuffer2)resource;
	                    if (buf.bufferId == 0)
	                    {
	                    	// 0x8892 is the GL array buffer target.
	                    	buf.bufferId = GlUtil.createBuffer(gl, 0x8892, buf.data4);
	                    }
                    }
                }else
                {
                    if (resource instanceof IndexBuffer)
                    {
                        if (GlEngine.instance.useDepth)
                        {
                        	IndexBuffer buf = (IndexBuffer)resource;
                            if (buf.count == 0)
                            {
                            	// 0x8893 is the GL element array buffer target.
                            	buf.count = GlUtil.createBuffer(gl, 0x8893, buf.indices2);	                        	
                            }
                        }
                    }else
                    {
                    	if (resource instanceof VertexBuffer)
                        {
                    		VertexBuffer buf = (VertexBuffer)resource;
                    		if (buf.capacity == 0)
                            {	
                    			// stride 99 picks GL_RGB (0x1907), anything else GL_RGBA (0x1908);
                    			// offset and count are passed as width and height.
                    			buf.capacity = GlUtil.createTexture(gl, buf.stride == 99 ? 0x1907 : 0x1908, buf.offset, buf.count, buf.data3);
                    			// Pixel data is dropped after upload, so the texture cannot be
                    			// recreated from this object.
                    			buf.data3 = null;
                            }
                        }else
                        {
		                    if (resource instanceof GroupNode)
		                    {
		                    	GroupNode node = (GroupNode)resource;
		                        for (i = 0; i < node.children.length; i++)
		                        {
		                            uploadResource(gl, node.children[i]);
		                        }
		                    }
                        }
                    }
                }
            }
        }    	
    }
}
