/*
 * Decodes a little-endian binary scene blob into scene objects and returns them in a
 * ParameterList. load wraps the bytes, records their length for count limits, and hands the stream
 * to readFile. readFile checks the header and then takes one of two paths: a three-record path
 * that builds a binder, counter and chunk, or a table of typed records. Each typed record goes
 * through readObject, which uses readObject3D, readNode and readReference for the shared header
 * and for links to earlier records in the objects table. The last record read must be a
 * RenderResources, which is optionally uploaded to GL and wrapped for drawing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.m3g.RenderD4d;

/**
 * D4d形式のバイナリデータを読み込むためのクラスです。
 */
@SuppressWarnings("deprecation")
public class D4dLoader {
	/**
	 * Static switch shared by every loader: when true, readFile and several record readers print
	 * decoded values to standard output, and the mesh reader also reports length mismatches on
	 * standard error; a few prints such as userParameterCount and SkinningVertCount happen
	 * regardless.
	 */
	public static boolean verbose=false;
	/** `Objects`フィールド特殊 =====================
	OBJECT INDEXES ONLY START FROM OBJECT 2.
	OBJECT INDEX 1 REFERS TO A NULL OBJECT.
	OBJECT INDEX 0 IS USED TO REPRESENT NULL.
	*/
	Component2[] objects;
	/** 入力データのバイト数。件数の上限判定に使います。 */
	private int dataLength = Integer.MAX_VALUE;

	/**
	 * Sets dataLength before reading, so every readCount check is bounded by the real input size;
	 * calling readFile on a fresh loader without this leaves the limit at Integer.MAX_VALUE. A new
	 * loader per call keeps the objects table separate between files, and the byte stream is
	 * closed in finally even when parsing throws.
	 */
	public static Parameter load(GL10 gl, byte[] data) throws IOException{
		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try{
			final D4dLoader loader = new D4dLoader();
			loader.dataLength = data.length;
			return loader.readFile(gl,new LittleEndianInputStream2(bais));
		}finally{
			bais.close();
		}
	}

	/**
	 * Reads three consecutive little-endian floats in x, y, z order, consuming 12 bytes; callers
	 * rely on that fixed width to stay aligned with the next field.
	 */
	static Vector3 readVector3(LittleEndianInputStream2 in) throws IOException
	{
		final float x = in.readFloatLE();
		final float y = in.readFloatLE();
		final float z = in.readFloatLE();
		return new Vector3(x,y,z);
	}

	/**
	 * Fills the matrix by linear index 0 to 15 in stored order, consuming 64 bytes; no reordering
	 * is applied here.
	 */
	static Matrix4 readMatrix(LittleEndianInputStream2 in) throws IOException
	{
		Matrix4 mat=new Matrix4();
		for(int a=0;a<16;a++){
			mat.set(a,in.readFloatLE());
		}
		return mat;
	}

	/**
	 * Reads three unsigned bytes, so each channel is 0..255 rather than a signed -128..127 value;
	 * 3 bytes consumed.
	 */
	static ColorRgb readIntVector3(LittleEndianInputStream2 in) throws IOException
	{
		final int x = in.readUnsignedByte();
		final int y = in.readUnsignedByte();
		final int z = in.readUnsignedByte();
		return new ColorRgb(x,y,z);
	}

	/**
	 * Same as readIntVector3 with a fourth unsigned byte, consuming 4 bytes.
	 */
	static ColorRgba readIntVector4(LittleEndianInputStream2 in) throws IOException
	{
		final int x = in.readUnsignedByte();
		final int y = in.readUnsignedByte();
		final int z = in.readUnsignedByte();
		final int w = in.readUnsignedByte();
		return new ColorRgba(x,y,z,w);
	}
	/**
	 * Reads an int length prefix followed by that many bytes; a negative length is rejected, and
	 * zero returns an empty array without reading further.
	 */
	static byte[]  readByteArray(LittleEndianInputStream2 in) throws IOException{
		final int length = in.readIntLE();
		if(length<0)
			throw new RuntimeException("InvArrayLength:"+length);
		// Allocation is capped at 8192 bytes and the output grows only as data actually arrives,
		// so a huge declared length cannot reserve memory up front; for length 20000 the loop
		// reads 8192, 8192, then a final 3616-byte chunk.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length,8192));
		byte[] chunk = new byte[Math.min(length,8192)];
		int remaining = length;
		while(remaining>0){
			// The last partial chunk gets an exactly sized buffer because readFully fills the
			// whole array and the full array length is both written and subtracted from remaining.
			if(remaining<chunk.length)
				chunk = new byte[remaining];
			in.readFully(chunk);
			out.write(chunk,0,chunk.length);
			remaining-=chunk.length;
		}
		return out.toByteArray();
	}

	/**
	 * 件数を読み込み、入力データの大きさに収まるか確かめます。
	 */
	private int readCount(LittleEndianInputStream2 in, int elementSize) throws IOException{
		final int n = in.readIntLE();
		// A count may not exceed how many elements of elementSize bytes fit in the whole input:
		// with 1000 input bytes and elementSize 4, any count above 250 fails. Callers pass the
		// fewest bytes one element occupies in the stream, so a count that passes can still fail
		// later on early end of data.
		if(n<0 || n>dataLength/elementSize)
			throw new RuntimeException("InvCount:"+n);
		return n;
	}

	/**
	 * 参照インデックスを読み込み、対応するオブジェクトを返します。1以下はnullです。
	 */
	Object readReference(LittleEndianInputStream2 in)throws IOException{
		// Indexes 0 and 1, and any negative value, give null. A larger index must name a slot
		// already filled by an earlier record; an empty slot throws NullPointerException and an
		// index past the table throws ArrayIndexOutOfBoundsException.
		final int i = in.readIntLE();
		if(i<=1)
			return null;
		if(objects[i]==null)
			throw new NullPointerException();
		return objects[i];
	}
	/**
	 * ファイルを読み込みます。
	 */
	Parameter readFile(GL10 gl,LittleEndianInputStream2 in) throws IOException{
		// The first unsigned short must match the magic value or parsing stops at once; the short
		// and int that follow are read only to advance the stream.
		if(in.readUnsignedShortLE()!=0x3444)//"D4"
			throw new RuntimeException("NotD4dFile");
		in.readShortLE();
		in.readIntLE();
		// データセット読み込み
		objects = new Component2[in.readUnsignedShortLE()+2];
		int i=2;
		// Each pass reads one type byte choosing a section layout; the loop ends once the table
		// index reaches the table length, and any type other than 0 or 1 aborts.
		for(; i<objects.length;){
			final int type= in.readUnsignedByte();
			switch(type){
			// This section returns at once without using the objects table: its sub-records are
			// decoded by their own loadBytes methods and linked into one binder.
			case 1:{
				System.out.println("Loader.readFile()");
				final ParameterList list=new ParameterList();

				in.readUnsignedByte();
				final int num2=in.readIntLE();//count
				in.readIntLE();
				ParameterBinder binder=null;
				Counter counter=null;
				Chunk chunk=null;
				for(int a=0;a<num2;a++){
					// Each sub-record header is an unsigned short size, one ignored byte and a
					// type byte; types other than 0xFE, 0xFD and 0xFF read nothing further here.
					int size = in.readUnsignedShortLE();
					in.readByte();
					final int typeID=in.readUnsignedByte();
					// For 0xFE the size also covers six extra header bytes, which are skipped and
					// deducted, so size 26 leaves a 20-byte payload for ParameterBinder.
					if(typeID==0xFE){//======================
						in.skipBytes(6L);
						size-=6;
						byte[] temp;
						in.readFully(temp = new byte[size]);
						binder=(ParameterBinder) ParameterBinder.loadBytes(gl, temp);
					} else if(typeID==0xFD){//============================
						byte[] temp;
						in.readFully(temp = new byte[size]);
						chunk=(Chunk) Chunk.loadBytes(gl,temp);
					} else if(typeID==0xFF){//============================
						byte[] temp;
						in.readFully(temp = new byte[size]);
						// Type 0xFF bytes also go through Chunk.loadBytes and the result is cast
						// to Counter.
						counter=(Counter) Chunk.loadBytes(gl,temp);
					}
				}
				// Linking happens only after every sub-record is read, so their stream order
				// doesn't change the result; if a type repeats, the last one read wins. The list
				// always holds binder, counter, chunk in that order.
				binder.addChunk(chunk);
				binder.bindCounter(counter,0);
				list.add(binder);
				list.add(counter);
				list.add(chunk);
				return list;
		}
		case 0:{
				in.readIntLE();
				// dataLen is the byte length of the object records that follow; each record costs
				// its payload size plus 5 header bytes (type byte and int size), so two 10-byte
				// records take dataLen from 30 to 15 to 0.
				int dataLen = in.readIntLE();
				while(dataLen>0){
					final int objType = in.readUnsignedByte();
					final int size = in.readIntLE();
					// Marking before readObject and then resetting and skipping size bytes lets
					// the declared size, not the bytes readObject consumed, decide where the next
					// record starts, so extra trailing bytes in a record are passed over.
					in.mark(size);
					final Component2 object2 = readObject(gl,in,objType);
					// The object is stored only after readObject returns, so readReference inside
					// it can resolve only earlier records, never the record itself or later ones.
					objects[i]=object2;
					in.reset();
					in.skipBytes(size);
					dataLen-=size+1+4;
					i++;
				}
				// One int after the record block is read and ignored before the loop reads the
				// next section's type byte.
				in.readIntLE();
				continue;
		}
		default:
			throw new RuntimeException("CompressedData is unsuported");
		}
		}

		// The last record read, at i-1, must be a RenderResources or the cast fails; with a GL
		// context it is uploaded, and with null GL the upload is skipped.
		if(gl!=null){
			RenderResources.uploadResource(gl,(RenderResources)objects[i-1]);
		}
		final ParameterList list= new ParameterList();
		// --i points at the same last slot used for the upload; the returned list holds only this
		// drawable wrapper.
		list.add(new DrawableWrapper((RenderResources)objects[--i]));
		if(verbose)
			RenderResources.dumpResources(System.out,objects);
		return list;
	}

	/**
	 * Builds one record by type: almost every branch first reads the shared header through
	 * readObject3D or a helper built on it, then reads its own fields in fixed stream order, so
	 * changing any field order shifts every later byte. References resolve through readReference
	 * and must name earlier records; unknown types and type 15 throw.
	 */
	Component2 readObject(GL10 gl,LittleEndianInputStream2 in, int typeID) throws IOException{
		Component2 object;
		switch(typeID){
		case 1:
			object =new KeyFrame();
			readObject3D(object,in);
			((KeyFrame)object).time=in.readFloatLE();
			((KeyFrame)object).value=in.readFloatLE();
			((KeyFrame)object).interpolation=in.readIntLE();
			((KeyFrame)object).flags3=in.readIntLE();
			((KeyFrame)object).weight=in.readFloatLE();
			((KeyFrame)object).count=in.readIntLE();
			break;
		case 2:
			// Channel references must name earlier KeyframeCurve and KeyFrame records; a record of
			// another type fails with ClassCastException at the cast.
			object =new AnimationChannel();
			readObject3D(object,in);
			((AnimationChannel)object).curve=(KeyframeCurve)readReference(in);
			((AnimationChannel)object).keyFrame=(KeyFrame)readReference(in);
			((AnimationChannel)object).index2=in.readIntLE();
			break;
		case 3:
			object =new SubmeshData();
			readObject3D(object,in);
			((SubmeshData)object).flags4=in.readByte();
			((SubmeshData)object).transform= (CompositingMode)readReference(in);
			((SubmeshData)object).position=(Vector32)readReference(in);
			((SubmeshData)object).renderState=(RenderState2)readReference(in);
			((SubmeshData)object).color=(Material2)readReference(in);
			((SubmeshData)object).layers=new Layer2[readCount(in,4)];
			// The layer count was already bounded by readCount with 4 bytes per reference; each
			// entry is one reference read in order.
			for(int a=0;a<((SubmeshData)object).layers.length;a++)
				((SubmeshData)object).layers[a]=(Layer2)readReference(in);
			break;
		case 4:
			object =new BufferState();
			readObject3D(object,in);
			((BufferState)object).color=readIntVector4(in);
			((BufferState)object).vertexBuffer=(VertexBuffer)readReference(in);
			((BufferState)object).mode=in.readByte();//, Byte
			((BufferState)object).mask=in.readByte();//, Byte
			((BufferState)object).count=in.readIntLE();
			((BufferState)object).start=in.readIntLE();
			((BufferState)object).stride=in.readIntLE();
			((BufferState)object).offset=in.readIntLE();
			((BufferState)object).enabled=in.readBoolean();//, Boolean
			((BufferState)object).dirty=in.readBoolean();//, Boolean
			break;
		case 5:
			object =new SpriteNode();
			readObject3D(object,in);
			((SpriteNode)object).index3=in.readUnsignedByte();
			// A type byte of 48 selects a full 16-float matrix; any other value selects four
			// floats x, y, width and height, so the record length depends on this byte.
			if(((SpriteNode)object).index3==48)
				((SpriteNode)object).owner=readMatrix(in);
			else
			{
				((SpriteNode)object).x=in.readFloatLE();
				((SpriteNode)object).y=in.readFloatLE();
				((SpriteNode)object).width=in.readFloatLE();
				((SpriteNode)object).height=in.readFloatLE();
			}
			break;
		case 6:
			object =new CompositingMode();
			readObject3D(object,in);
			((CompositingMode)object).depthTest=in.readBoolean();//, Boolean
			((CompositingMode)object).depthWrite=in.readBoolean();//, Boolean
			((CompositingMode)object).colorWrite=in.readBoolean();//, Boolean
			((CompositingMode)object).alphaWrite=in.readBoolean();//, Boolean
			((CompositingMode)object).blendMode=in.readUnsignedByte();//, Byte
			((CompositingMode)object).alphaThreshold=in.readUnsignedByte()/255.0f;
			((CompositingMode)object).depthOffsetFactor=in.readFloatLE();
			((CompositingMode)object).depthOffsetUnits=in.readFloatLE();
			if(verbose){
				System.out.printf("d4d_composit mode=%s \n",((CompositingMode)object).blendMode);
			}
			break;
		case 7:
			object =new Vector32();
			readObject3D(object,in);
			((Vector32)object).type=in.readUnsignedByte();//, Byte
			// Type 80 reads only x; any other type reads y and z instead, leaving the other field
			// as the constructor set it.
			if(((Vector32)object).type==80)
				((Vector32)object).x=in.readFloatLE();
			else
			{
				((Vector32)object).y=in.readFloatLE();
				((Vector32)object).z=in.readFloatLE();
			}
			break;
		case 8:
			object =new RenderState2();
			readObject3D(object,in);
			((RenderState2)object).mode=in.readUnsignedByte();//, Byte
			((RenderState2)object).id=in.readUnsignedByte();//, Byte
			((RenderState2)object).index4=in.readUnsignedByte();//, Byte
			((RenderState2)object).enabled=in.readBoolean();//, Boolean
			((RenderState2)object).culled=in.readBoolean();//, Boolean
			((RenderState2)object).transparent=in.readBoolean();//, Boolean
			break;
		case 9:
			object =new GroupNode();read_herirahy((GroupNode)object,in);
			break;
		case 10:
			{
			object =new VertexBuffer();
			readObject3D(object,in);
			((VertexBuffer)object).stride=in.readUnsignedByte();//, Byte
			((VertexBuffer)object).readOnly=in.readBoolean();//, Boolean
			((VertexBuffer)object).offset=in.readIntLE();
			((VertexBuffer)object).count=in.readIntLE();
			// The row step for indexing source pixels equals offset, the value printed as w, so
			// source rows are packed with no padding between them.
			int stride = ((VertexBuffer)object).offset;
			byte[] indexBytes,mapping; ByteBuffer byteBuffer = null;
			// When readOnly is set no pixel arrays follow in the stream and data3 is not assigned
			// here.
			if(!((VertexBuffer)object).readOnly){
				// Two length-prefixed arrays follow: indexBytes, used as a palette when non-empty,
				// and mapping, which holds either one palette index per pixel or raw pixel bytes.
				indexBytes=readByteArray(in);
				mapping=readByteArray(in);

				// パレットがあればインデックスから色を引き、なければそのままコピーします。
				int bytes;
				// The format byte kept in stride chooses bytes per pixel: 99 gives 3, 100 gives 4,
				// and any other value builds no pixel buffer.
				if(((VertexBuffer)object).stride==99)
					bytes=3;
				else if(((VertexBuffer)object).stride==100)
					bytes=4;
				else
					bytes=0;
				if(bytes>0){
					final long pixels=(long)((VertexBuffer)object).offset*((VertexBuffer)object).count;
					// The pixel count is computed in long so offset times count cannot overflow,
					// and it must fit the source: one mapping byte per pixel with a palette,
					// otherwise mapping.length/bytes pixels; a 2x2 image of raw 3-byte pixels
					// needs at least 12 mapping bytes.
					if(((VertexBuffer)object).offset<0||((VertexBuffer)object).count<0||pixels>(indexBytes.length>0?mapping.length:mapping.length/bytes))
						throw new RuntimeException("InvImageSize");
					byteBuffer = ByteBuffer.allocateDirect(((VertexBuffer)object).offset*bytes*((VertexBuffer)object).count);
					// Pixels are written row by row; with a palette, mapping byte j copies bytes
					// bytes from indexBytes at j*bytes, so index 5 with 4-byte entries copies
					// palette bytes 20 to 23.
					for(int h=0; h<((VertexBuffer)object).count;h++){
						for(int w=0;w<((VertexBuffer)object).offset;w++){
							final int id = h * stride + w;
							if(indexBytes.length > 0){
								final int j=(mapping[id]&0xff);
								byteBuffer.put(indexBytes,j*bytes,bytes);
							}
							else{
								byteBuffer.put(mapping,id*bytes,bytes);
							}
						}
					}
					// Rewinding to position 0 lets later readers consume the buffer from its first
					// pixel.
					byteBuffer.position(0);

					// 常に無効
					if(false){
						((VertexBuffer)object).capacity = GlUtil.createTexture(null,bytes==3?GL10.GL_RGB:GL10.GL_RGBA,((VertexBuffer)object).offset,((VertexBuffer)object).count,byteBuffer);
						((VertexBuffer)object).data3=null;
					}else
						((VertexBuffer)object).data3=byteBuffer;
				}
			}
			if(verbose){
				System.out.printf("d4d_image fmt=%s,mut=%s,w=%s,h=%s\n",((VertexBuffer)object).stride,((VertexBuffer)object).readOnly,((VertexBuffer)object).offset,((VertexBuffer)object).count);
			}
			break;
			}
		case 11:
			{
			object =new IndexArray();
			readObject3D(object,in);
			// 頂点を読み込む
			final int vertexMode = in.readUnsignedByte();
			short[] ktris;
			// Modes 0x80 and up read an explicit vertex list whose elements are ints, unsigned
			// bytes or unsigned shorts for 0x80, 0x81 and 0x82; lower modes read only a starting
			// vertex number and use consecutive vertices.
			if(vertexMode>=0x80){
				int[] vertices = new int[readCount(in,1)];
				switch(vertexMode){
				case 0x80:
					for(int i=0;i<vertices.length;i++) vertices[i] = (in.readIntLE());
					break;
				case 0x81:
					for(int i=0;i<vertices.length;i++) vertices[i]=(in.readUnsignedByte());
					break;
				case 0x82:
					for(int i=0;i<vertices.length;i++) vertices[i]=(in.readUnsignedShortLE());
					break;
				}
				// 次に、次の範囲リストを読み込みます。
				int vertexSize=0;
				// A strip of n vertices yields max(0, n-2) triangles; the running triangle total
				// is checked against the length of the vertex list and rejected when it would
				// exceed it.
				int[] lines = new int[readCount(in,4)];	// ストリップ長
				for(int r=0;r<lines.length;r++){
					lines[r] = in.readIntLE();
					if(Math.max(0,lines[r]-2)>vertices.length-vertexSize)
						throw new RuntimeException("InvStripLength:"+lines[r]);
					vertexSize+=Math.max(0,lines[r]-2);
				}
				// Each triangle takes three shorts; vertex numbers above 32767 are narrowed by the
				// cast and read back as unsigned with & 0xffff in read_Mesh.
				ktris=new short[vertexSize*3];
				int size=0;
				// Strips are unrolled with alternating winding: for a strip of 4 at list position
				// 0, l=0 picks positions 0,1,2 and l=1 picks 2,1,3, because (l+0)%2 and (l+1)%2
				// swap the first two corners on odd steps.
				for(int r=0,verArr=0;r<lines.length;verArr+=lines[r],r++){
					for(int l=0;l+2<lines[r];l++){
						ktris[size*3+0] = (short) vertices[verArr+l+(l+0) % 2];
						ktris[size*3+1] = (short) vertices[verArr+l+(l+1) % 2];
						ktris[size*3+2] = (short) vertices[verArr+l+2];
						size++;
					}
				}
			}
			else{
				// In the consecutive modes base is the first vertex number, and each strip starts
				// right after the previous one.
				int base = 0;
				switch(vertexMode){// 頂点番号(一番左)
				case 0:
					base = in.readIntLE();
					break;
				case 1:
					base = in.readUnsignedByte();
					break;
				case 2:
					base = in.readUnsignedShortLE();
					break;
				}	// 次に、次の範囲リストを読み込みます。
				int vertexSize=0;
				int[] lines = new int[readCount(in,4)];	// ストリップ長
				for(int r=0;r<lines.length;r++){
					lines[r] = in.readIntLE();
					vertexSize+=Math.max(0,lines[r]-2);
				}
				ktris=new short[vertexSize*3];
				int size=0;
				// first advances by each strip's full length, so strips [3,4] from base 10 give
				// (10,11,12), then (13,14,15) and (15,14,16).
				for(int r=0,first=base;r<lines.length;first+=lines[r],r++){
					for(int l=0;l+2<lines[r];l++,size++){
						ktris[size*3+0] = (short) ((l+0) % 2+l+first);
						ktris[size*3+1] = (short) ((l+1) % 2+l+first);
						ktris[size*3+2] = (short) (l+2+first);
					}
				}
			}
			((IndexArray)object).indices2=GlUtil.toShortBuffer(ktris);
			// 常に無効
			if(false){
				((IndexArray)object).count=GlUtil.createBuffer(null,GL11.GL_ELEMENT_ARRAY_BUFFER,((IndexArray)object).indices2);
			}
			}
			break;
		case 12:
			object =new LightNode();
			// Lights read the full node header through readNode, so the scene-graph fields come
			// before the position floats.
			readNode((AnimatedNode)object,in);
			((LightNode)object).posX=in.readFloatLE();//, Single
			((LightNode)object).posY=in.readFloatLE();//, Single
			((LightNode)object).posZ=in.readFloatLE();//, Single
			((LightNode)object).color=readIntVector3(in);
			((LightNode)object).kind=in.readUnsignedByte();
			((LightNode)object).intensity=in.readFloatLE();//, Single
			((LightNode)object).radius=in.readFloatLE();//, Single
			((LightNode)object).spread=in.readFloatLE();//, Single
			break;
		case 13:
			object =new Material2();
			// Color fields are unsigned bytes per channel; only diffuse carries a fourth channel.
			readObject3D(object,in);
			((Material2)object).ambient=readIntVector3(in);
			((Material2)object).diffuse=readIntVector4(in);
			((Material2)object).specular=readIntVector3(in);
			((Material2)object).emissive=readIntVector3(in);
			((Material2)object).shininess=in.readFloatLE();
			((Material2)object).enabled=in.readBoolean();
			break;
		case 14:
			object =new SkinnedMesh();
			read_Mesh((SkinnedMesh)object,in);
			break;
		case 15:
			throw new RuntimeException("MorphingMesh is Unsuprted");
		case 16:
			object =new MeshScene();
			// Each section is a reference plus three ints, 16 bytes, hence the element size passed
			// to the count check below.
			readObject3D(object,in);
			((MeshScene)object).root=(GroupNode)readReference(in);
			((MeshScene)object).sectionCount=readCount(in,16);
			((MeshScene)object).nodes=new AnimatedNode[((MeshScene)object).sectionCount];
			((MeshScene)object).firstIndex=new int[((MeshScene)object).sectionCount];
			((MeshScene)object).indexCounts=new int[((MeshScene)object).sectionCount];
			((MeshScene)object).vertexCounts=new int[((MeshScene)object).sectionCount];
			int skinningSize=0;
			for(int a=0;a<((MeshScene)object).sectionCount;a++){
				((MeshScene)object).nodes[a]=(AnimatedNode)readReference(in);
				((MeshScene)object).firstIndex[a]=in.readIntLE();
				((MeshScene)object).indexCounts[a]=in.readIntLE();
				((MeshScene)object).vertexCounts[a]=in.readIntLE();
				// The printed total is the sum of indexCounts over all sections.
				skinningSize+=((MeshScene)object).indexCounts[a];
			}
			System.out.println("SkinningVertCount="+skinningSize);
			break;
		case 17:
			object =new Layer2();
			readObject3D(object,in);
			((Layer2)object).buffer=(VertexBuffer)readReference(in);
			((Layer2)object).color=readIntVector3(in);
			((Layer2)object).mode=in.readUnsignedByte();
			((Layer2)object).blend=in.readUnsignedByte();//, Byte
			((Layer2)object).start=in.readUnsignedByte();//, Byte
			((Layer2)object).count=in.readUnsignedByte();//, Byte
			((Layer2)object).offset=in.readUnsignedByte();//, Byte
			if(verbose){
				System.out.printf("d4d_tex col=%s,mode=%s,ws=%s,wt=%s,filter=%s\n",((Layer2)object).color,((Layer2)object).mode,((Layer2)object).blend,((Layer2)object).start,((Layer2)object).offset);
			}
			break;
		case 18:
			object =new MeshNode();
			readObject3D(object,in);
			((MeshNode)object).vertexBuffer=(VertexBuffer)readReference(in);
			((MeshNode)object).submesh=(SubmeshData)readReference(in);
			((MeshNode)object).visible3=in.readBoolean();//, Boolean
			((MeshNode)object).first=in.readIntLE();
			((MeshNode)object).count3=in.readIntLE();
			((MeshNode)object).offset=in.readIntLE();
			((MeshNode)object).stride=in.readIntLE();
			break;
		case 19:
			object =new KeyframeCurve();
			readObject3D(object,in);
			((KeyframeCurve)object).mode=in.readUnsignedByte(); //, Byte
			((KeyframeCurve)object).wrapMode=in.readUnsignedByte(); //, Byte
			((KeyframeCurve)object).sampleCount=in.readUnsignedByte(); //, Byte
			((KeyframeCurve)object).period=in.readIntLE();
			((KeyframeCurve)object).startIndex=in.readIntLE();
			((KeyframeCurve)object).endIndex=in.readIntLE();
			((KeyframeCurve)object).componentCount = readCount(in,1);
			((KeyframeCurve)object).keyCount=readCount(in,4);
			// componentCount is bounded at one byte per element and keyCount at four, and their
			// product is then checked in long, so the two-dimensional values array cannot exceed
			// the input size even when each count alone passes.
			if((long)((KeyframeCurve)object).keyCount*((KeyframeCurve)object).componentCount>dataLength)
				throw new RuntimeException("InvKeyframeCount:"+((KeyframeCurve)object).keyCount);
			((KeyframeCurve)object).keyTimes=new int[((KeyframeCurve)object).keyCount];
			((KeyframeCurve)object).values=new float[((KeyframeCurve)object).keyCount][((KeyframeCurve)object).componentCount];
			// sampleCount picks the value encoding: 0 stores raw floats, while 1 and 2 store a
			// bias and range per component followed by quantized values.
			if(((KeyframeCurve)object).sampleCount==0)
			{
				for(int a=0;a<((KeyframeCurve)object).keyCount;a++){
					((KeyframeCurve)object).keyTimes[a]=in.readIntLE();
					for(int c=0;c<((KeyframeCurve)object).componentCount;c++)
						((KeyframeCurve)object).values[a][c]=(in.readFloatLE());
				}
			}
			else if(((KeyframeCurve)object).sampleCount==1)
			{
				float[] flBias3;
				float[] flRange3;
				flBias3 = new float[((KeyframeCurve)object).componentCount];
				flRange3= new float[((KeyframeCurve)object).componentCount];
				for(int c=0;c<((KeyframeCurve)object).componentCount;c++){
					flBias3[c]=(in.readFloatLE());
					flRange3[c]=(in.readFloatLE());
				}
				// A byte value v maps to v/255*range+bias, so v=255 gives bias+range; with range 2
				// and bias -1, v=0 gives -1 and v=128 about 0.004.
				for(int a=0;a<((KeyframeCurve)object).keyCount;a++){
					((KeyframeCurve)object).keyTimes[a]=in.readIntLE();
					for(int c=0;c<((KeyframeCurve)object).componentCount;c++){
						((KeyframeCurve)object).values[a][c]=in.readUnsignedByte()/255.0f*flRange3[c]+flBias3[c];
					}
				}
			}
			else if(((KeyframeCurve)object).sampleCount==2){
				float[] flBias3;
				float[] flRange3;
				flBias3 = new float[((KeyframeCurve)object).componentCount];
				flRange3= new float[((KeyframeCurve)object).componentCount];
				for(int c=0;c<((KeyframeCurve)object).componentCount;c++){
					flBias3[c]=(in.readFloatLE());
					flRange3[c]=(in.readFloatLE());
				}
				// Same mapping with 16-bit values divided by 65535, giving finer steps over the
				// same bias to bias+range span.
				for(int a=0;a<((KeyframeCurve)object).keyCount;a++){
					((KeyframeCurve)object).keyTimes[a]=in.readIntLE();
					for(int c=0;c<((KeyframeCurve)object).componentCount;c++){
						((KeyframeCurve)object).values[a][c]=in.readUnsignedShortLE()/65535f*flRange3[c]+flBias3[c];
					}
				}
			}
			break;
		case 20:
			object =new VertexBuffer2();
			readObject3D(object,in);
			((VertexBuffer2)object).componentSize=in.readByte();
			((VertexBuffer2)object).componentCount=in.readByte();
			((VertexBuffer2)object).encoding=in.readUnsignedByte();
			// vertexCount is an unsigned short, so at most 65535 vertices; hosuu is the total
			// number of components, e.g. 100 vertices with 3 components gives 300.
			final int num=((VertexBuffer2)object).vertexCount=in.readUnsignedShortLE();
			final int hosuu=num*((VertexBuffer2)object).componentCount;
			Object mapping;
			// componentSize 1 stores signed bytes; any other value stores little-endian shorts.
			if(((VertexBuffer2)object).componentSize==1)
				mapping= new byte[hosuu];
			else mapping= new short[hosuu];
			// Only encoding 0 is accepted: components are interleaved per vertex, so vertex a,
			// component h sits at a*componentCount+h.
			if(((VertexBuffer2)object).encoding==0)
			{
				for(int a=0;a<((VertexBuffer2)object).vertexCount;a++){
					for(int h=0;h<((VertexBuffer2)object).componentCount;h++){
						if(mapping instanceof float[])
							if(((VertexBuffer2)object).componentSize==1)
								Array.setFloat(mapping,a*((VertexBuffer2)object).componentCount+h,(in.readByte()));
							else
								Array.setFloat(mapping,a*((VertexBuffer2)object).componentCount+h,(in.readShortLE()));
						else if(((VertexBuffer2)object).componentSize==1)
							Array.setByte(mapping,a*((VertexBuffer2)object).componentCount+h,(in.readByte()));
						else
							Array.setShort(mapping,a*((VertexBuffer2)object).componentCount+h,(in.readShortLE()));
					}
				}
			}
			else
				throw new RuntimeException("InvVertexEncoding");
			if(mapping instanceof float[])((VertexBuffer2)object).componentSize=4;
			((VertexBuffer2)object).data4=mapping instanceof float[]
					?GlUtil.toFloatBuffer((float[])mapping,0,hosuu)
							:((VertexBuffer2)object).componentSize==1
					?GlUtil.toNativeByteBuffer((byte[])mapping)
					: GlUtil.toShortBuffer((short[]) mapping);
			// 常に無効
			if(false){
				((VertexBuffer2)object).bufferId = GlUtil.createBuffer(null,GL11.GL_ARRAY_BUFFER,((VertexBuffer2)object).data4);
			}
			break;
		case 21:
		{
			object =new Mesh();
			readObject3D(object,in);
			((Mesh)object).indices3=readIntVector4(in);
			((Mesh)object).positions=(VertexBuffer2)readReference(in);
			((Mesh)object).positionBias[0]=in.readFloatLE();
			((Mesh)object).positionBias[1]=in.readFloatLE();
			((Mesh)object).positionBias[2]=in.readFloatLE();
			((Mesh)object).positionScale=in.readFloatLE();
			((Mesh)object).normals=(VertexBuffer2)readReference(in);
			((Mesh)object).colors=(VertexBuffer2)readReference(in);
			((Mesh)object).texCoordCount=readCount(in,4);
			((Mesh)object).texCoords=new VertexBuffer2[((Mesh)object).texCoordCount];
			((Mesh)object).texCoordBias=new float[((Mesh)object).texCoordCount][3];
			((Mesh)object).texCoordScale=new float[((Mesh)object).texCoordCount];
			// Each texture set carries its own three-value bias and scale; UV buffers must match
			// the position vertex count and hold two components per vertex.
			for(int a=0;a< ((Mesh) object).texCoordCount;a++){
				((Mesh)object).texCoords[a]=(VertexBuffer2)readReference(in);
				((Mesh)object).texCoordBias[a][0]=in.readFloatLE();
				((Mesh)object).texCoordBias[a][1]=in.readFloatLE();
				((Mesh)object).texCoordBias[a][2]=in.readFloatLE();
				((Mesh)object).texCoordScale[a]=in.readFloatLE();
				if(((Mesh)object).texCoords[a].vertexCount!=((Mesh)object).positions.vertexCount)
					throw new RuntimeException("inv_vertex_uv_count(uv_count-pos_count):"+(((Mesh)object).texCoords[a].vertexCount-((Mesh)object).positions.vertexCount));
				if(((Mesh)object).texCoords[a]!=null)
				if(((Mesh)object).texCoords[a].componentCount!=2)
					throw new RuntimeException("inv_vertex_uv_comp_count:"+(((Mesh)object).texCoords[a].componentCount));
			}
			// With a color buffer, indices3.alpha becomes the minimum alpha over all vertices
			// starting from 255; only four-component buffers lower it, reading every fourth byte
			// from index 3, so alphas 255, 200 and 128 give 128.
			if(((Mesh)object).colors!=null){
				((Mesh)object).indices3.alpha=255;
				if(((Mesh)object).colors.componentCount==4){
					ByteBuffer buf=(ByteBuffer) ((Mesh)object).colors.data4;
					for(int a=3;a<buf.limit();a+=4)
					((Mesh)object).indices3.alpha=(short) Math.min(((Mesh)object).indices3.alpha,(buf.get(a)&0xff));
					}
			}
			if(((Mesh)object).positions!=null)
				if(((Mesh)object).positions.componentCount!=3)
					throw new RuntimeException("inv_vertex_pos_comp_count:"+(((Mesh)object).positions.componentCount));
			if(((Mesh)object).normals!=null)
				if(((Mesh)object).normals.componentCount!=3)
					throw new RuntimeException("inv_vertex_normal_comp_count:"+(((Mesh)object).normals.componentCount));
			if(verbose){
				if(((Mesh)object).colors!=null&&((Mesh)object).colors.vertexCount!=((Mesh)object).positions.vertexCount)
					System.err.println("カラーバッファの長さが異常です");
				if(((Mesh)object).normals!=null&&((Mesh)object).normals.vertexCount!=((Mesh)object).positions.vertexCount)
					System.err.println("法線バッファの長さが異常です");
				for(int a=0;a<((Mesh)object).texCoordCount;a++){
					if(((Mesh)object).texCoords[a].vertexCount!=((Mesh)object).positions.vertexCount)
					{
						System.err.println("UVバッファの長さが異常です");
					}
	
				}
			}
			if(((Mesh)object).colors!=null)
				if(((Mesh)object).colors.componentSize!=1)
					throw new RuntimeException("inv_vertex_color_comp_size:"+(((Mesh)object).colors.componentSize));
			// One-component grey colors are expanded to RGBA by repeating the byte in red, green
			// and blue with alpha 0xff, so grey 0x40 becomes 40 40 40 FF.
			if(((Mesh)object).colors!=null&&((Mesh)object).colors.componentCount==1){
				if(verbose)System.err.println("グレースケールカラーバッファを変換します");
				ByteBuffer buf=(ByteBuffer) ((Mesh)object).colors.data4;
				byte[] data2=new byte[buf.limit()*4];
				for(int a=0;a<buf.limit();a++){
					data2[a*4+0]=buf.get(a);
					data2[a*4+1]=buf.get(a);
					data2[a*4+2]=buf.get(a);
					data2[a*4+3]=(byte) 0xff;
				}
				((Mesh)object).colors.componentCount=4;
				((Mesh)object).colors.data4=GlUtil.toNativeByteBuffer(data2);
			}
			// Three-component colors are widened to four by copying each RGB triple and appending
			// 0xff alpha; buf.limit()/3 is the number of vertices.
			if(((Mesh)object).colors!=null&&((Mesh)object).colors.componentCount==3)
			{
				if(verbose)System.err.println("RGBカラーバッファを変換します");
				ByteBuffer buf=(ByteBuffer) ((Mesh)object).colors.data4;
				byte[] data2=new byte[buf.limit()*4];
				for(int a=0;a<buf.limit()/3;a++){
					data2[a*4+0]=buf.get(a*3+0);
					data2[a*4+1]=buf.get(a*3+1);
					data2[a*4+2]=buf.get(a*3+2);
					data2[a*4+3]=(byte) 0xff;
				}
				((Mesh)object).colors.componentCount=4;
				((Mesh)object).colors.data4 = GlUtil.toNativeByteBuffer(data2);
				// 常に無効
				if(false&&((Mesh)object).colors.bufferId!=0)
				{
					((GL11)null).glDeleteBuffers(1,new int[]{((Mesh)object).colors.bufferId},0);
					((Mesh)object).colors.bufferId = GlUtil.createBuffer(null,GL11.GL_ARRAY_BUFFER,((Mesh)object).colors.data4);
				}
			}
			// After conversion every color buffer must have four components, so any other
			// component count still present here is rejected.
			if(((Mesh)object).colors!=null)
				if(((Mesh)object).colors.componentCount!=4)
					throw new RuntimeException("inv_vertex_color_comp_count:"+(((Mesh)object).colors.componentCount));
			// The debug dump shows each UV as stored value times scale times bias, reading two
			// values per vertex from either a byte or a short buffer.
			if(verbose){
				System.out.printf("d4d_vbuf \n");
				System.out.printf("  vertexCount = %d \n",((Mesh)object).positions.vertexCount);
				for(int a=0;a<((Mesh)object).texCoordCount;a++)
				{
					System.out.printf("  uv%d =",a);
					if(((Mesh)object).texCoords[a].data4 instanceof ByteBuffer){
						ByteBuffer buf=(ByteBuffer) ((Mesh)object).texCoords[a].data4;
						for(int h=0;h<((Mesh)object).texCoords[a].vertexCount;h++)
						{
							float fx= buf.get(h*2+0)*((Mesh)object).texCoordScale[a]*((Mesh)object).texCoordBias[a][0];
							float fy= buf.get(h*2+1)*((Mesh)object).texCoordScale[a]*((Mesh)object).texCoordBias[a][1];
							System.out.printf(" (%f,%f),",fx,fy);
						}
					}else{
						ShortBuffer buf=(ShortBuffer) ((Mesh)object).texCoords[a].data4;
						for(int h=0;h<((Mesh)object).texCoords[a].vertexCount;h++)
						{
							float fx= buf.get(h*2+0)*((Mesh)object).texCoordScale[a]*((Mesh)object).texCoordBias[a][0];
							float fy= buf.get(h*2+1)*((Mesh)object).texCoordScale[a]*((Mesh)object).texCoordBias[a][1];
							System.out.printf(" (%.2f,%.2f),",fx,fy);
						}
					}
					System.out.println();
				}
				if(((Mesh)object).colors!=null)
				{
					System.out.printf("  col.num = %d, col.count = %d, col.sizeOf = %d," ,((Mesh)object).colors.vertexCount, ((Mesh)object).colors.componentCount, ((Mesh)object).colors.componentSize);
				}
			}
		}
			break;
		case 22:
			object =new RenderResources();
			readObject3D(object,in);
			((RenderResources)object).pendingTextureData=(SpriteNode)readReference(in);
			((RenderResources)object).pendingBufferData=(BufferState)readReference(in);
			// The two referenced records are already loaded when collectDrawItems fills items,
			// since references only reach earlier records.
			DrawItem.collectDrawItems(((RenderResources)object).items,(RenderResources)object);
			break;
		default:
			throw new RuntimeException("InvObjType:"+typeID);
		}
		return object;
	}

	/**
	 * Reads the node header, then a count of child references bounded at 4 bytes each; each child
	 * must be an earlier record or null.
	 */
	private void read_herirahy(GroupNode object,LittleEndianInputStream2 in) throws IOException{
		readNode(object,in);
		object.children=new AnimatedNode[readCount(in,4)];
		for(int a=0;a<object.children.length;a++)
			object.children[a]=(AnimatedNode)readReference(in);
	}

	/**
	 * The shader reference must name an already loaded Mesh with positions. From the decoded
	 * vertex positions it computes a center and radius for the whole mesh, then one for each
	 * submesh over the vertices its index buffer names.
	 */
	void read_Mesh(SkinnedMesh object,LittleEndianInputStream2 in) throws IOException{
		readNode(object,in);
		object.shader=(Mesh)readReference(in);
		// Each entry is two references, eight bytes, hence elementSize 8; all five parallel arrays
		// share this count.
		object.count2 = readCount(in,8);
		object.indexBuffers = new IndexBuffer[object.count2];
		object.submeshes = new SubmeshData[object.count2];
		object.trackTargets = new Vector3[object.count2];
		object.boneTracks = new Vector3[object.count2];
		object.boneWeights = new float[object.count2];
		// Minimums start at Float.MAX_VALUE and maximums at -Float.MAX_VALUE, so the first vertex
		// sets both.
		float rootTrackMinXLen = Float.MAX_VALUE;
		float rootTrackMaxXLen = -Float.MAX_VALUE;
		float rootTrackMinYLen = Float.MAX_VALUE;
		float rootTrackMaxYLen = -Float.MAX_VALUE;
		float rootTrackMinZLen = Float.MAX_VALUE;
		float rootTrackMaxZLen = -Float.MAX_VALUE;
		float rootTrackSumX = 0;
		float rootTrackSumY = 0;
		float rootTrackSumZ = 0;
		// 全頂点の範囲と合計を求める
		for(int a=0; a<object.shader.positions.vertexCount; a++)
		{
			// A stored component becomes a coordinate as value*positionScale+positionBias; with
			// scale 0.5 and bias 1, a stored 4 gives 3. The min, max and sum of every vertex are
			// kept per axis.
			final float px = (object.shader.positions.getComponent(a,0)* (object.shader.positionScale)+( object.shader.positionBias[0]));
			final float py = (object.shader.positions.getComponent(a,1)* (object.shader.positionScale)+( object.shader.positionBias[1]));
			final float pz = (object.shader.positions.getComponent(a,2)* (object.shader.positionScale)+( object.shader.positionBias[2]));
			rootTrackMinXLen=Math.min(rootTrackMinXLen,px);
			rootTrackMinYLen=Math.min(rootTrackMinYLen,py);
			rootTrackMinZLen=Math.min(rootTrackMinZLen,pz);
			rootTrackMaxXLen=Math.max(rootTrackMaxXLen,px);
			rootTrackMaxYLen=Math.max(rootTrackMaxYLen,py);
			rootTrackMaxZLen=Math.max(rootTrackMaxZLen,pz);
			rootTrackSumX += px;
			rootTrackSumY += py;
			rootTrackSumZ += pz;
		}

		// 中心を求める
		if(RenderD4d.a == RenderD4d.SubmeshSortingCenterRule.Gravity)
		{
			// The SubmeshSortingCenterRule compared here picks the center: Gravity divides each
			// sum by vertexCount for the mean, First uses vertex 0, and any other rule uses the
			// midpoint of the bounding box.
			object.rootTrack= new Vector3(rootTrackSumX/object.shader.positions.vertexCount,rootTrackSumY/object.shader.positions.vertexCount,rootTrackSumZ/object.shader.positions.vertexCount);
		}
		else if(RenderD4d.a == RenderD4d.SubmeshSortingCenterRule.First)
		{
			final float px = (object.shader.positions.getComponent(0,0)* (object.shader.positionScale)+( object.shader.positionBias[0]));
			final float py = (object.shader.positions.getComponent(0,1)* (object.shader.positionScale)+( object.shader.positionBias[1]));
			final float pz = (object.shader.positions.getComponent(0,2)* (object.shader.positionScale)+( object.shader.positionBias[2]));
			object.rootTrack= new Vector3(px,py,pz);
		}
		else
		{
			object.rootTrack= new Vector3((rootTrackMaxXLen+rootTrackMinXLen)/2,(rootTrackMaxYLen+rootTrackMinYLen)/2,(rootTrackMaxZLen+rootTrackMinZLen)/2);
		}

		// 半径を求める
		if(RenderD4d.b == RenderD4d.SubmeshSortingRadiusRule.Box)
		{
			// The SubmeshSortingRadiusRule compared here picks the radius. Box is the distance
			// from center to maximum corner, MinBox and MaxBox the smallest or largest per-axis
			// gap to the maximum, and any other rule the farthest vertex; for x in [0,4], y and z
			// in [0,2], center (2,1,1), Box gives about 2.449, MinBox 1, MaxBox 2.
			final float x =  rootTrackMaxXLen-object.rootTrack.getX();
			final float y =  rootTrackMaxYLen-object.rootTrack.getY();
			final float z =  rootTrackMaxZLen-object.rootTrack.getZ();
			object.rootWeight =MathUtil.sqrt(x*x+y*y+z*z);
		}
		else if(RenderD4d.b == RenderD4d.SubmeshSortingRadiusRule.MinBox)
		{
			final float x =  rootTrackMaxXLen-object.rootTrack.getX();
			final float y =  rootTrackMaxYLen-object.rootTrack.getY();
			final float z =  rootTrackMaxZLen-object.rootTrack.getZ();
			object.rootWeight =Math.min(Math.min(x, y), z);
		}
		else if(RenderD4d.b == RenderD4d.SubmeshSortingRadiusRule.MaxBox)
		{
			final float x =  rootTrackMaxXLen-object.rootTrack.getX();
			final float y =  rootTrackMaxYLen-object.rootTrack.getY();
			final float z =  rootTrackMaxZLen-object.rootTrack.getZ();
			object.rootWeight =Math.max(Math.max(x, y), z);
		}
		else{
			for(int a=0; a<object.shader.positions.vertexCount; a++)
			{
				final float px = (object.shader.positions.getComponent(a,0)* (object.shader.positionScale)+( object.shader.positionBias[0]))-object.rootTrack.getX();
				final float py = (object.shader.positions.getComponent(a,1)* (object.shader.positionScale)+( object.shader.positionBias[1]))-object.rootTrack.getY();
				final float pz = (object.shader.positions.getComponent(a,2)* (object.shader.positionScale)+( object.shader.positionBias[2]))-object.rootTrack.getZ();
				object.rootWeight =Math.max(object.rootWeight,MathUtil.sqrt(px*px+py*py+pz*pz));
			}
		}

		object.rootTarget= new Vector3(object.rootTrack);

		for(int a=0;a<object.count2;a++)
		{
			object.indexBuffers[a]=(IndexBuffer) readReference(in);
			object.submeshes[a]=(SubmeshData) readReference(in);

			{
				float skinMinXLen=Float.MAX_VALUE,skinMaxXLen=-Float.MAX_VALUE;
				float skinMinYLen=Float.MAX_VALUE,skinMaxYLen=-Float.MAX_VALUE;
				float skinMinZLen=Float.MAX_VALUE,skinMaxZLen=-Float.MAX_VALUE;
				float skinSumX=0.0f,skinSumY=0.0f,skinSumZ=0.0f;
				// Each submesh is measured only over the vertices its index buffer names; each
				// index is masked with 0xffff so stored shorts read as 0..65535, and an index at
				// or beyond vertexCount aborts loading.
				for(int b=0;b<object.indexBuffers[a].indices2.limit();b++)
				{
					final int vertexId = 0xffff&(object.indexBuffers[a].indices2.get(b));
					if(vertexId>=object.shader.positions.vertexCount)
						throw new ArrayIndexOutOfBoundsException();
					final float px = (object.shader.positions.getComponent(vertexId,0)* (object.shader.positionScale)+( object.shader.positionBias[0]));
					final float py = (object.shader.positions.getComponent(vertexId,1)* (object.shader.positionScale)+( object.shader.positionBias[1]));
					final float pz = (object.shader.positions.getComponent(vertexId,2)* (object.shader.positionScale)+( object.shader.positionBias[2]));
					skinMinXLen=Math.min(skinMinXLen,px);
					skinMinYLen=Math.min(skinMinYLen,py);
					skinMinZLen=Math.min(skinMinZLen,pz);
					skinMaxXLen=Math.max(skinMaxXLen,px);
					skinMaxYLen=Math.max(skinMaxYLen,py);
					skinMaxZLen=Math.max(skinMaxZLen,pz);
					skinSumX += px;
					skinSumY += py;
					skinSumZ += pz;
				}


				if(RenderD4d.a == RenderD4d.SubmeshSortingCenterRule.Gravity)
				{
					// The Gravity mean divides by the index count, so a vertex named by several
					// indices weighs more; First uses the vertex named by the first index.
					object.boneTracks[a]= new Vector3(skinSumX/object.indexBuffers[a].indices2.limit(),skinSumY/object.indexBuffers[a].indices2.limit(),skinSumZ/object.indexBuffers[a].indices2.limit());
				}
				else if(RenderD4d.a == RenderD4d.SubmeshSortingCenterRule.First)
				{
					final int vertexId = 0xffff&(object.indexBuffers[a].indices2.get(0));
					final float px = (object.shader.positions.getComponent(vertexId,0)* (object.shader.positionScale)+( object.shader.positionBias[0]));
					final float py = (object.shader.positions.getComponent(vertexId,1)* (object.shader.positionScale)+( object.shader.positionBias[1]));
					final float pz = (object.shader.positions.getComponent(vertexId,2)* (object.shader.positionScale)+( object.shader.positionBias[2]));
					object.boneTracks[a]= new Vector3(px,py,pz);
				}
				else
				{
					object.boneTracks[a]= new Vector3((skinMaxXLen+skinMinXLen)/2,(skinMaxYLen+skinMinYLen)/2,(skinMaxZLen+skinMinZLen)/2);
				}

				// 半径を求める
				if(RenderD4d.b == RenderD4d.SubmeshSortingRadiusRule.Box)
				{
					final float x =  skinMaxXLen-object.boneTracks[a].getX();
					final float y =  skinMaxYLen-object.boneTracks[a].getY();
					final float z =  skinMaxZLen-object.boneTracks[a].getZ();
					object.boneWeights[a] =MathUtil.sqrt(x*x+y*y+z*z);
				}
				else if(RenderD4d.b == RenderD4d.SubmeshSortingRadiusRule.MinBox)
				{
					final float x =  skinMaxXLen-object.boneTracks[a].getX();
					final float y =  skinMaxYLen-object.boneTracks[a].getY();
					final float z =  skinMaxZLen-object.boneTracks[a].getZ();
					object.boneWeights[a]  =Math.min(Math.min(x, y), z);
				}
				else if(RenderD4d.b == RenderD4d.SubmeshSortingRadiusRule.MaxBox)
				{
					final float x =  skinMaxXLen-object.boneTracks[a].getX();
					final float y =  skinMaxYLen-object.boneTracks[a].getY();
					final float z =  skinMaxZLen-object.boneTracks[a].getZ();
					object.boneWeights[a]  =Math.max(Math.max(x, y), z);
				}
				else{
					// The farthest-vertex rule starts from boneWeights[a], which the new float
					// array set to 0, and keeps the largest distance from this submesh's center.
					for(int b=0; b<object.indexBuffers[a].indices2.limit(); b++)
					{
						final int vertexId = 0xffff&(object.indexBuffers[a].indices2.get(b));
						if(vertexId>=object.shader.positions.vertexCount)
							throw new ArrayIndexOutOfBoundsException();
						final float px = (object.shader.positions.getComponent(vertexId,0)* (object.shader.positionScale)+( object.shader.positionBias[0]))-object.boneTracks[a].getX();
						final float py = (object.shader.positions.getComponent(vertexId,1)* (object.shader.positionScale)+( object.shader.positionBias[1]))-object.boneTracks[a].getY();
						final float pz = (object.shader.positions.getComponent(vertexId,2)* (object.shader.positionScale)+( object.shader.positionBias[2]))-object.boneTracks[a].getZ();
						object.boneWeights[a]=Math.max(object.boneWeights[a],MathUtil.sqrt(px*px+py*py+pz*pz));
					}
				}
			}

			// Each trackTargets entry is built from the matching boneTracks center once that
			// submesh's radius is done.
			object.trackTargets[a]= new Vector3(object.boneTracks[a]);
		}
	}


	/**
	 * Reads the transform header first, then node flags; the scale byte is normalized so 255 gives
	 * 1.0 and 51 gives 0.2. depth, layer, parent and child follow only when enabled is true, so
	 * the record is shorter when it is false.
	 */
	void readNode(AnimatedNode object,LittleEndianInputStream2 in) throws IOException{
		readTransformable(object,in);
		object.visible=in.readBoolean();//, Boolean
		object.dirty=in.readBoolean();//, Boolean
		object.scale=(in.readUnsignedByte()/255.0f);
		object.count=in.readIntLE();
		object.enabled=in.readBoolean();//, Boolean
		if(object.enabled)
		{
			object.depth= in.readUnsignedByte();
			object.layer= in.readUnsignedByte();
			object.parent=(AnimatedNode) readReference(in);
			object.child=(AnimatedNode) readReference(in);
		}
	}

	void readObject3D(Component2 object,LittleEndianInputStream2 in) throws IOException{
		// Shared header of every record: an int index, a bounded list of animation channel
		// references, then user parameters as an id plus length-prefixed bytes. The parameter
		// count is kept in flags and bounded with elementSize 8, the size of an id plus an empty
		// array's length prefix.
		object.index=in.readIntLE();
		object.channels=new AnimationChannel[readCount(in,4)];
		for(int a=0;a<object.channels.length;a++)
			object.channels[a]=(AnimationChannel) readReference(in);
		// ユーザーパラメータ
		object.flags=readCount(in,8);
		object.indices=new int[object.flags];
		object.data=new byte[object.flags][];
		for(int a=0;a<object.flags;a++)
		{
			object.indices[a]=(in.readIntLE());
			object.data[a]=readByteArray(in);
		}
		
		if(object.flags>0)
			System.out.println("userParameterCount="+object.flags);
	}

	void readTransformable(ColorAnimation object,LittleEndianInputStream2 in) throws IOException{
		readObject3D(object,in);
		// Two optional blocks follow the shared header, each guarded by a boolean: three vectors
		// and a float for the color fields, then a 4x4 matrix; an absent block leaves its fields
		// as they were.
		if(in.readBoolean()){
			object.baseColor.set( readVector3(in));
			object.maxColor.set( readVector3(in));
			object.blendFactor = in.readFloatLE();
			object.tint.set( readVector3(in));
		}
		if(in.readBoolean()){
			object.baseMatrix.set( readMatrix(in));
		}
		// applyMatrices runs only after both optional blocks are read, so it sees the final values
		// from this record.
		object.applyMatrices(null);
		if(verbose){
			System.out.println("Loader.readTransformable()mov="+object.baseColor);
			System.out.println("Loader.readTransformable()rot="+object.tint+","+object.blendFactor);
			System.out.println("Loader.readTransformable()mat="+object.baseMatrix);
		}
	}
}
